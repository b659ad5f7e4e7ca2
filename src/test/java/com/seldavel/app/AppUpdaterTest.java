package com.seldavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import stubs.Portal;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppUpdaterTest {
    private static final String SHA = "0123456789ABCDEF".repeat(4);
    private File apk;
    private HttpsServer portal;

    @Before
    public void startPortal() throws Exception {
        apk = File.createTempFile("ServiceApp-", ".apk");
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        portal = Portal.start(apk.getPath(), "1.0.4-beta", "5");
    }

    @After
    public void stopPortal() {
        portal.stop(0);
        apk.delete();
    }

    private AppUpdater.Info answer(String downloadUrl, String sha256) {
        byte[] body = ("{\"app\": {\"versionCode\": 5, \"downloadUrl\": \"" + downloadUrl
                + "\", \"sha256\": \"" + sha256 + "\"}}").getBytes(StandardCharsets.UTF_8);
        portal.removeContext("/");
        portal.createContext("/", exchange -> Portal.send(exchange, 200, body));
        return AppUpdater.fetch();
    }

    @Test
    public void fetchKeepsOnlyTrustedUrlAndChecksum() throws Exception {
        AppUpdater.Info info = AppUpdater.fetch();
        assertEquals("1.0.4", info.versionName);
        assertEquals("https://ems-portal.example/downloads/" + apk.getName(), info.downloadUrl);
        assertEquals(64, info.sha256.length());

        info = answer("https://elsewhere.example/downloads/app.apk", SHA);
        assertEquals("", info.downloadUrl);
        assertEquals(SHA.toLowerCase(), info.sha256);
        info = answer("http://ems-portal.example/downloads/app.apk", SHA);
        assertEquals("", info.downloadUrl);

        info = answer("https://EMS-portal.example/downloads/app.apk", SHA + "0");
        assertEquals("https://EMS-portal.example/downloads/app.apk", info.downloadUrl);
        assertEquals("", info.sha256);
        AppUpdater.Info refused = info;
        assertThrows(java.io.IOException.class,
                () -> AppUpdater.download(RuntimeEnvironment.getApplication(), refused));
    }

    @Test
    public void stateRanksRequiredOverUpdate() {
        assertEquals("ok", AppUpdater.state(null, 4));
        AppUpdater.Info info = new AppUpdater.Info();
        info.versionCode = 9;
        info.minVersionCode = 6;
        assertEquals("ok", AppUpdater.state(info, 4));
        info.playStoreUrl = "https://play.google.com/store/apps/details?id=com.seldavel.app";
        assertEquals("required", AppUpdater.state(info, 4));
        assertEquals("update", AppUpdater.state(info, 6));
        assertEquals("ok", AppUpdater.state(info, 9));
        info.minVersionCode = 0;
        assertEquals("update", AppUpdater.state(info, 4));
    }
}
