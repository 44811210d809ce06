/*
 * Exercises the storage layer behind MdmRuntime without a server: settings that persist across
 * instances, policy models stored per class, a download file name derived from a server path, the
 * life of an issued command and the log file. setUp initializes MdmRuntime before each test so
 * that its settings, database and logger are available. The helper first() drains an Iterable and
 * asserts that it held exactly one record, so each command-lifecycle check also shows that no
 * stray records exist.
 */
package com.pelvatix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvatix.common.JSONWebServices.Models.DevicePolicyPasscode;
import com.pelvatix.common.JSONWebServices.Models.GroupsApplication;
import com.pelvatix.common.JSONWebServices.Models.ResponseModels.GetConfiguration;
import com.pelvatix.common.JSONWebServices.Utilities.Parser;
import com.pelvatix.mdm.MdmRuntime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RuntimeLayerTest {
    @Before
    public void setUp() {
        MdmRuntime.initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void settingSurvivesANewSettingsInstance() throws Exception {
        MdmRuntime.getSettings().RovaPortalUserID.setValue("user1");
        MdmRuntime.getSettings().HasInitialized.setValue(true);

        // A new Settings reads back what was written through MdmRuntime's instance, so values are
        // persisted rather than held in the object; settings never written read back as empty
        // strings and false.
        Settings reread = new Settings();
        assertEquals("user1", reread.RovaPortalUserID.getValue());
        assertTrue(reread.HasInitialized.getValue());
        assertEquals("", reread.EncryptionKey.getValue());
        assertFalse(reread.PurposeDeviceBuild.getValue());
    }

    @Test
    public void policyModelFromAConfigurationIsReadBackByClass() {
        // Parser maps the nested object onto GetConfiguration.DevicePolicyPasscode, and the
        // numbers become Integer fields, hence the Integer.valueOf comparisons below.
        GetConfiguration configuration = Parser.deserializeJSON(
                "{\"ResultCode\":0,\"DevicePolicyPasscode\":{\"MaxFailedAttempts\":5,\"MinDigits\":2}}", GetConfiguration.class);
        MdmRuntime.getDatabase().getModelStore(DevicePolicyPasscode.class).save(configuration.DevicePolicyPasscode);

        // A second ClientDatabase reads the model saved through MdmRuntime's database, so the
        // store is keyed by model class and persisted rather than cached in one instance.
        DevicePolicyPasscode stored = new ClientDatabase(RuntimeEnvironment.getApplication())
                .getModelStore(DevicePolicyPasscode.class).get();
        assertEquals(Integer.valueOf(5), stored.MaxFailedAttempts);
        assertEquals(Integer.valueOf(2), stored.MinDigits);
    }

    @Test
    public void appFileIsDownloadedUnderTheLastNameOfItsServerPath() {
        GroupsApplication notes = new GroupsApplication();
        notes.Identifier = "com.example.notes";
        notes.Version = "1.2.0";
        // Only the last path segment is used, and it is percent-decoded: notes%231.apk becomes
        // notes#1.apk, while Identifier and Version do not appear in the result.
        notes.FilePath = "Apps/com.example.notes/1.2.0/notes%231.apk";
        assertEquals("notes#1.apk", notes.getTempLocalFilename());
    }

    @Test
    public void issuedCommandIsListedUntilItsResultIsProcessed() {
        ClientDatabase database = MdmRuntime.getDatabase();
        IssuedCommandRecord command = new IssuedCommandRecord();
        command.commandGuid = "6f1c2a0e-1111-4222-8333-444455556666";
        command.commandId = RemoteCommand.CommandType.LockDevice;
        database.saveIssuedCommands(Collections.singletonList(command));
        // A freshly saved command is listed by getIssuedCommands(false, false).
        assertEquals(RemoteCommand.CommandType.LockDevice, first(database.getIssuedCommands(false, false)).commandId);

        // Recording a successful result with no error message moves the command to the (true,
        // false) listing, with succeeded set.
        database.setCommandResult(command.commandGuid, true, "");
        IssuedCommandRecord toReport = first(database.getIssuedCommands(true, false));
        assertEquals(command.commandGuid, toReport.commandGuid);
        assertTrue(toReport.succeeded);

        // Marking the command processed removes it from both listings.
        database.markCommandsProcessed(Collections.singletonList(command.commandGuid));
        assertFalse(database.getIssuedCommands(true, false).iterator().hasNext());
        assertFalse(database.getIssuedCommands(false, false).iterator().hasNext());
    }

    @Test
    public void loggedEntryReachesTheLogFile() throws Exception {
        // Each file line has the form level letter, slash, tag, colon, message, so Warn is written
        // as W.
        MdmRuntime.getLogger().log("RuntimeLayerTest", Logger.LogLevel.Warn, "disk nearly full");
        String log = new String(Files.readAllBytes(MdmRuntime.getLogger().getLogFile().toPath()));
        assertTrue(log.contains("W/RuntimeLayerTest: disk nearly full"));
    }

    private static IssuedCommandRecord first(Iterable<IssuedCommandRecord> records) {
        List<IssuedCommandRecord> list = new ArrayList<>();
        records.forEach(list::add);
        assertEquals(1, list.size());
        return list.get(0);
    }
}
