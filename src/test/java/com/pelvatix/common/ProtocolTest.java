/*
 * Runs each web-service call enrollment needs through RovaWebServiceCalls and RovaClientController
 * against a local MdmServer loaded from a data directory, then checks what the server recorded and
 * what landed in MdmRuntime's settings and database. setUp starts a fresh server, initializes
 * MdmRuntime and stores the portal user and password before building the controller. register() is
 * the shared prefix for tests that need an enrolled device: it registers, fetches and stores the
 * encryption key, and returns the device UUID that the server's getKey, queueCommand and getPosted
 * look records up by. tearDown stops the server, so the next test gets a fresh one.
 */
package com.pelvatix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.pelvatix.common.JSONWebServices.Controllers.RovaClientController;
import com.pelvatix.common.JSONWebServices.Enums.ClientType;
import com.pelvatix.common.JSONWebServices.Models.DevicePolicyPasscode;
import com.pelvatix.common.JSONWebServices.Models.ResponseModels.CheckIn;
import com.pelvatix.common.JSONWebServices.Models.ResponseModels.GetGcmProjectID;
import com.pelvatix.mdm.MdmRuntime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import stubs.server.MdmServer;

/**
 * The protocol jobs enrollment runs, against the stand-in server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    private MdmServer server;
    private RovaClientController controller;

    @Before
    public void setUp() throws Exception {
        server = new MdmServer(new File("stubs/server/data"));
        // Port 0 lets the system pick a free port, which is why the controller is built from
        // getBaseUrl() afterwards rather than from a fixed address.
        server.start(0);
        // Initialized before any setting is written, since every test here reads and writes
        // through MdmRuntime.
        MdmRuntime.initialize(RuntimeEnvironment.getApplication());
        MdmRuntime.getSettings().RovaPortalUserID.setValue("user1");
        MdmRuntime.getSettings().RovaPortalPassword.setValue("secret1");
        controller = new RovaClientController(server.getBaseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Stores the issued key in settings, where encryptionKeyIsTheOneTheServerHandedTheDevice
     * compares it with the server's copy.
     */
    private String register() {
        assertNotNull(RovaWebServiceCalls.register(controller));
        String key = RovaWebServiceCalls.getEncryptionKey(controller).EncryptionKey;
        MdmRuntime.getSettings().EncryptionKey.setValue(key);
        return MdmRuntime.getDatabase().getDeviceUuid();
    }

    @Test
    public void registerAcceptsThePortalUserAndRejectsAWrongPassword() {
        // Only the stored password changes, so register reads its credentials from settings.
        MdmRuntime.getSettings().RovaPortalPassword.setValue("wrong");
        // A refused registration returns null and also clears the stored password, so the retry
        // below must set it again before register can succeed.
        assertEquals(null, RovaWebServiceCalls.register(controller));
        assertEquals("", MdmRuntime.getSettings().RovaPortalPassword.getValue());

        MdmRuntime.getSettings().RovaPortalPassword.setValue("secret1");
        assertNotNull(RovaWebServiceCalls.register(controller));
        // The server files registered devices under the UUID that the client database reports.
        assertTrue(server.getRegisteredDevices().contains(MdmRuntime.getDatabase().getDeviceUuid()));
        assertFalse(MdmRuntime.getSettings().ApplicationInstallUUID.getValue().isEmpty());
    }

    @Test
    public void encryptionKeyIsTheOneTheServerHandedTheDevice() {
        String uuid = register();
        assertEquals(server.getKey(uuid), MdmRuntime.getSettings().EncryptionKey.getValue());
    }

    @Test
    public void checkInReceivesAQueuedCommand() {
        String uuid = register();
        // queueCommand returns the GUID the server assigned, and check-in must hand it back
        // unchanged.
        String guid = server.queueCommand(uuid, RemoteCommand.CommandType.LockDevice.getValue(), "");
        CheckIn response = RovaWebServiceCalls.checkIn(controller);
        assertEquals(guid, response.IssuedDeviceCommands.get(0).CommandGUID.toString());
        // Check-in also persists the received command, decoding the numeric type queued above back
        // to LockDevice.
        IssuedCommandRecord stored = MdmRuntime.getDatabase().getIssuedCommands(false, false).iterator().next();
        assertEquals(RemoteCommand.CommandType.LockDevice, stored.commandId);
    }

    @Test
    public void postedDeviceDataReachesTheServer() {
        String uuid = register();
        assertNotNull(RovaWebServiceCalls.postDeviceData(controller));
        List<JsonObject> posted = server.getPosted(uuid);
        // The last entry is the post that postDeviceData just made; its Manufacturer must match
        // Build.MANUFACTURER as the running environment reports it.
        JsonObject properties = posted.get(posted.size() - 1).getAsJsonObject("DeviceProperties");
        assertEquals(android.os.Build.MANUFACTURER, properties.get("Manufacturer").getAsString());
    }

    @Test
    public void configurationIsStoredByClassAndApplied() {
        register();
        // A single getConfiguration call stores the company name in settings, keeps the passcode
        // policy in a model store keyed by class, and saves the assigned applications; the
        // expected values come from the server's data.
        assertNotNull(RovaWebServiceCalls.getConfiguration(controller));
        assertEquals("Example Holdings Ltd", MdmRuntime.getSettings().CompanyName.getValue());
        assertEquals(Integer.valueOf(10), MdmRuntime.getDatabase().getModelStore(DevicePolicyPasscode.class).get().MaxFailedAttempts);
        assertFalse(MdmRuntime.getDatabase().getApplications().isEmpty());
    }

    @Test
    public void gcmProjectIdComesFromTheServer() throws Exception {
        // No registration is needed here: the request carries only the device UUID and the client
        // type, and the controller is called directly. The request and response models share the
        // GetGcmProjectID name, so the request model is written out in full.
        com.pelvatix.common.JSONWebServices.Models.RequestModels.GetGcmProjectID request =
                new com.pelvatix.common.JSONWebServices.Models.RequestModels.GetGcmProjectID();
        request.DeviceUUID = MdmRuntime.getDatabase().getDeviceUuid();
        request.ClientType = ClientType.RovaClient;
        GetGcmProjectID response = controller.GetGcmProjectID(request);
        assertEquals("104729031337", response.GcmProjectID);
    }
}
