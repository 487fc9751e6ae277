/*
 * Tests HotContent's signed-data check, archive download, settings store and restart. setUp writes
 * a small archive under the CDN's static/hot/objects folder, named by its SHA-256, and url is the
 * matching download address. Download tests advance the download service by hand and read the
 * saved download id from the hot-content preferences, keyed by sha. The restart test advances the
 * main looper in steps: first the old process is killed, then the game is relaunched, and the
 * restart process is killed last.
 */
package com.velranex.delivery;

import static com.velranex.delivery.Fixture.assertStage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Signature;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import stubs.CdnServer;
import stubs.DownloadService;

@RunWith(RobolectricTestRunner.class)
public class HotContentTest {
    @Rule public TemporaryFolder temporary = new TemporaryFolder();
    private final byte[] archive = "PK archive bytes".getBytes(StandardCharsets.UTF_8);
    private Activity activity;
    private CdnServer server;
    private String base;
    private String sha;
    private String url;

    @Before public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        File cdn = temporary.newFolder("cdn");
        server = new CdnServer(cdn);
        base = server.origin() + "/static";
        sha = Fixture.sha(archive);
        url = base + "/hot/objects/" + sha + ".zip";
        Fixture.write(new File(cdn, "static/hot/objects/" + sha + ".zip"), archive);
    }

    @After public void tearDown() { server.close(); }

    private static String base64(byte[] value) { return Base64.encodeToString(value, Base64.NO_WRAP); }

    /**
     * SHA256withRSA over the raw bytes, returned as unwrapped Base64, the form verify takes.
     */
    private static String sign(KeyStore.PrivateKeyEntry key, byte[] data) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key.getPrivateKey());
        signature.update(data);
        return base64(signature.sign());
    }

    @Test public void verifyAcceptsDataSignedForTheCertificate() throws Exception {
        KeyStore.PrivateKeyEntry key = Fixture.entry(Fixture.key(temporary.getRoot(), "content"));
        byte[] data = "{\"manifest\":3}".getBytes(StandardCharsets.UTF_8);
        // Data, signature and certificate are all passed as Base64, the certificate in its encoded
        // form.
        assertTrue(HotContent.verify(base64(data), sign(key, data), base64(key.getCertificate().getEncoded())));
    }

    @Test public void verifyRefusesAnotherSignatureAndDataOverItsCap() throws Exception {
        KeyStore.PrivateKeyEntry key = Fixture.entry(Fixture.key(temporary.getRoot(), "content"));
        String certificate = base64(key.getCertificate().getEncoded());
        byte[] data = "{\"manifest\":3}".getBytes(StandardCharsets.UTF_8);
        // A valid signature over different bytes must be refused.
        assertFalse(HotContent.verify(base64("{\"manifest\":4}".getBytes(StandardCharsets.UTF_8)), sign(key, data), certificate));
        // One byte over 256 KiB is refused even when correctly signed.
        byte[] large = new byte[256 * 1024 + 1];
        assertFalse(HotContent.verify(base64(large), sign(key, large), certificate));
    }

    @Test public void archiveDownloadsToItsPathUntilInvalidated() throws Exception {
        HotContent.begin(activity, base, url, sha, archive.length);
        // begin only queues the request; a single work call completes it.
        assertStage("downloading", new JSONObject(HotContent.poll(activity, sha)));
        DownloadService.work(activity);
        JSONObject ready = new JSONObject(HotContent.poll(activity, sha));
        assertStage("ready", ready);
        // total equals the declared size, and path points at the stored archive's bytes.
        assertEquals(archive.length, ready.getLong("total"));
        assertArrayEquals(archive, Files.readAllBytes(new File(ready.getString("path")).toPath()));
        HotContent.invalidate(activity, sha);
        // invalidate deletes the file, and polling the same sha afterwards reports error.
        assertFalse(new File(ready.getString("path")).exists());
        assertStage("error", new JSONObject(HotContent.poll(activity, sha)));
    }

    @Test public void beginRefusesOtherUrlsAndSizes() {
        String elsewhere = "https://localhost:1/static/hot/objects/" + sha + ".zip";
        // Each case breaks one rule: plain http, another host and port, a query string, a path
        // outside /hot/objects, a size of 0, and a size one byte over 128 MiB. Every refusal
        // throws with the same message.
        String[][] cases = {{base.replace("https:", "http:"), url.replace("https:", "http:"), "16"},
            {base, elsewhere, "16"}, {base, url + "?v=2", "16"}, {base, base + "/objects/" + sha + ".zip", "16"},
            {base, url, "0"}, {base, url, String.valueOf(128L * 1024 * 1024 + 1)}};
        for (String[] value : cases) {
            IllegalStateException error = assertThrows(IllegalStateException.class,
                () -> HotContent.begin(activity, value[0], value[1], sha, Long.parseLong(value[2])));
            assertEquals("HOT_DOWNLOAD_START_FAILED", error.getMessage());
        }
    }

    @Test public void healthyDownloadIsKeptAndAFailedOneReplaced() {
        DownloadManager manager = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
        SharedPreferences store = activity.getSharedPreferences("hot-content", Context.MODE_PRIVATE);
        HotContent.begin(activity, base, url, sha, archive.length);
        // The download id is saved under the sha, with -1 meaning none.
        long first = store.getLong(sha, -1);
        HotContent.begin(activity, base, url, sha, archive.length);
        // A second begin while the first download is healthy keeps the same id.
        assertEquals(first, store.getLong(sha, -1));
        shadowOf(shadowOf(manager).getRequest(first)).setStatus(DownloadManager.STATUS_FAILED);
        HotContent.begin(activity, base, url, sha, archive.length);
        // Once the request is marked failed, begin saves a new id, while the manager still holds
        // only one request.
        assertNotEquals(first, store.getLong(sha, -1));
        assertEquals(1, shadowOf(manager).getRequestCount());
    }

    @Test public void settingsKeepTheirValues() {
        // An unset key reads as "", and the setter returns true here.
        assertEquals("", HotContent.setting(activity, "manifest"));
        assertTrue(HotContent.setting(activity, "attempt", "2"));
        assertEquals("2", HotContent.setting(activity, "attempt"));
    }

    @Test public void settingsRefuseOtherKeys() {
        // Keys other than the allowed ones throw, for reading and writing alike.
        assertThrows(IllegalArgumentException.class, () -> HotContent.setting(activity, "job"));
        assertThrows(IllegalArgumentException.class, () -> HotContent.setting(activity, "job", "1"));
    }

    @Test public void restartEndsTheOldProcessAndRelaunchesTheGame() throws Exception {
        ComponentName game = new ComponentName(activity, Activity.class);
        // Registers the activity as the launcher entry, so restart has a game to relaunch.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(game, launcher);
        ShadowProcess.setPid(42);
        HotContent.restart(activity);
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(HotRestartActivity.class.getName(), restart.getComponent().getClassName());
        // The restart screen runs in its own :restart process, so killing the game's process does
        // not end it.
        assertEquals("com.velranex.delivery:restart", activity.getPackageManager()
            .getActivityInfo(restart.getComponent(), 0).processName);
        ShadowProcess.setPid(43);
        HotRestartActivity screen = Robolectric.buildActivity(HotRestartActivity.class, restart).setup().get();
        // After 250 ms the old process, pid 42, is killed while the screen's pid 43 lives on.
        idleMainLooper(250, TimeUnit.MILLISECONDS);
        assertTrue(ShadowProcess.wasKilled(42));
        // By 950 ms the game has been launched as a new cleared task and the screen is finishing.
        // Its own process is killed only after another second.
        idleMainLooper(700, TimeUnit.MILLISECONDS);
        Intent launch = shadowOf(screen).getNextStartedActivity();
        assertEquals(game, launch.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK,
            launch.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(screen.isFinishing());
        assertFalse(ShadowProcess.wasKilled(43));
        idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(ShadowProcess.wasKilled(43));
    }
}
