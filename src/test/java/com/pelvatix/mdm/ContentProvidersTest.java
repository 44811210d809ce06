/*
 * Checks the content providers after setUp enrolls through StartApp and fetches configuration from
 * a local MdmServer, so the database holds the apps and policy lists that the server data defines.
 * Every query goes through the application's ContentResolver, so the URIs must match the
 * providers' authorities and paths. PolicyDataProvider answers app, icon and list-membership
 * queries, and the provider under com.pelvatix.mdm.provider answers assigned apps and icon info.
 * The icon test first runs the app manager's synchronize so the icon files exist.
 */
package com.pelvatix.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.pelvatix.common.JSONWebServices.Controllers.RovaClientController;
import com.pelvatix.common.PolicyRegistry;
import com.pelvatix.common.RovaWebServiceCalls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubs.server.MdmServer;

/**
 * The two content providers other apps read, answering from the configuration the stand-in
 * server sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentProvidersTest {
    private MdmServer server;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        server = new MdmServer(new File("stubs/server/data"));
        server.start(0);
        Application app = RuntimeEnvironment.getApplication();
        MdmRuntime.initialize(app);
        RovaClientController controller = StartApp.register(server);
        // Configuration must be fetched before any query, since the providers answer from what it
        // stored.
        assertNotNull(RovaWebServiceCalls.getConfiguration(controller));
        resolver = app.getContentResolver();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void policyDataProviderAnswersTheAssignedAppsAndTheListEntries() {
        Cursor apps = resolver.query(Uri.parse("content://PolicyDataProvider/apps"), null, null, null, null);
        assertEquals(2, apps.getCount());
        apps.moveToFirst();
        assertEquals("com.example.mail", apps.getString(apps.getColumnIndex("PackageName")));

        // The list kind and the package name go in as selection arguments, and a row comes back
        // only when the package is on that list: the games app is blocked but not allowed, and the
        // mail app is allowed.
        String blocked = String.valueOf(PolicyRegistry.blacklistKind);
        String allowed = String.valueOf(PolicyRegistry.whitelistKind);
        assertEquals(1, resolver.query(PolicyDataProvider.contentUri, null, null, new String[]{blocked, "com.example.games"}, null).getCount());
        assertEquals(0, resolver.query(PolicyDataProvider.contentUri, null, null, new String[]{allowed, "com.example.games"}, null).getCount());
        assertEquals(1, resolver.query(PolicyDataProvider.contentUri, null, null, new String[]{allowed, "com.example.mail"}, null).getCount());
    }

    @Test
    public void bothProvidersAnswerTheDownloadedIconsOfTheManagedApps() {
        // as the main screen does when it resumes
        MdmRuntime.getAppManager().synchronize();
        // Both URIs must give the same rows, sorted by AppName: com.example.mail first and Notes
        // second, each with an IconPath to a file that synchronize downloaded.
        for (String uri : new String[]{"content://PolicyDataProvider/icons", "content://com.pelvatix.mdm.provider/IconInfoList"}) {
            Cursor icons = resolver.query(Uri.parse(uri), null, null, null, "AppName");
            assertEquals(2, icons.getCount());
            icons.moveToFirst();
            assertEquals("com.example.mail", icons.getString(icons.getColumnIndex("PackageName")));
            assertTrue(new File(icons.getString(icons.getColumnIndex("IconPath"))).isFile());
            icons.moveToNext();
            assertEquals("Notes", icons.getString(icons.getColumnIndex("AppName")));
            assertTrue(new File(icons.getString(icons.getColumnIndex("IconPath"))).isFile());
        }
    }

    @Test
    public void launcherContentProviderAnswersTheAssignedApps() {
        // The projection fixes the column order, so getString(1) is PackageDisplayName and
        // getString(0) is PackageName; sorting by display name puts Mail before the notes app.
        Cursor apps = resolver.query(Uri.parse("content://com.pelvatix.mdm.provider/ApplicationsAssigned"),
                new String[]{"PackageName", "PackageDisplayName"}, null, null, "PackageDisplayName");
        assertEquals(2, apps.getCount());
        apps.moveToFirst();
        assertEquals("Mail", apps.getString(1));
        apps.moveToNext();
        assertEquals("com.example.notes", apps.getString(0));
    }
}
