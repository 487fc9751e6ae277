/*
 * Tests GameDelivery's update check, download, assembly, verification and install against a local
 * CDN folder served by CdnServer. Each test starts with version 1 installed and version 2 built
 * with the same key. It writes startup/1.json and any plan and objects under cdn/game before
 * calling begin. Tests poll either with until, which lets the download service work, or with
 * checked, which stops once the check leaves checking and preparing so the first download request
 * can be inspected. tearDown waits for a final stage before closing the server.
 */
package com.velranex.delivery;

import static com.velranex.delivery.Fixture.assertStage;
import static com.velranex.delivery.Fixture.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stubs.CdnServer;
import stubs.DownloadService;
import stubs.PackageArchiveStub;

@RunWith(RobolectricTestRunner.class)
public class GameDeliveryTest {
    @Rule public TemporaryFolder temporary = new TemporaryFolder();
    private Application app;
    private File cdn;
    private CdnServer server;
    private String base;
    private File key;
    private File installed;
    private File update;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        key = Fixture.key(temporary.getRoot(), "game");
        installed = Fixture.apk(temporary.getRoot(), 1, key);
        update = Fixture.apk(temporary.getRoot(), 2, key);
        PackageArchiveStub.install(app, installed);
        // Plenty of free space; tooLittleStorageEndsTheCheck lowers the available count to 100
        // blocks.
        ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
        DownloadService.start(app);
        cdn = temporary.newFolder("cdn");
        server = new CdnServer(cdn);
        base = server.origin() + "/game";
    }

    @After public void tearDown() throws Exception {
        // Waits for a final stage so that no download or assembly from this test runs on after the
        // server closes.
        until(GameDelivery::poll, app);
        server.close();
    }

    /** The startup file for the installed version 1, releasing target as the given version. */
    private JSONObject release(File target, long versionCode, JSONArray plans) throws Exception {
        // The object is stored under its SHA-256 with an .apk suffix, the path the full entry
        // points at. Size and hash are given both for the release and for its full download.
        String sha = Fixture.sha(target);
        Fixture.write(new File(cdn, "game/objects/" + sha + ".apk"), Files.readAllBytes(target.toPath()));
        JSONObject apk = new JSONObject().put("protocol", 1).put("packageName", "com.velranex.delivery")
            .put("versionCode", versionCode).put("bytes", target.length()).put("sha256", sha)
            .put("signerSha256", Fixture.signer(key))
            .put("full", new JSONObject().put("bytes", target.length()).put("sha256", sha)
                .put("path", "/objects/" + sha + ".apk"))
            .put("plans", plans);
        // baseVersionCode 1 matches the installed APK, and content version 7 is the manifest that
        // hotManifest(1) later returns.
        return startup(new JSONObject().put("protocol", 1).put("baseVersionCode", 1).put("apk", apk)
            .put("content", new JSONObject().put("version", 7)));
    }

    private JSONObject startup(JSONObject value) throws Exception {
        // Every call overwrites the same startup/1.json, so a test can change the release between
        // two checks.
        Fixture.write(new File(cdn, "game/startup/1.json"), value.toString());
        return value;
    }

    /** A plan from the installed APK to the update with this patch and these ranges, and its entry for the release. */
    private JSONArray plan(byte[] patchBytes, JSONArray operations) throws Exception {
        String baseSha = Fixture.sha(installed);
        String patchSha = Fixture.sha(patchBytes);
        Fixture.write(new File(cdn, "game/objects/" + patchSha + ".patch"), patchBytes);
        // The plan path joins the base and target hashes, and the returned entry names the plan by
        // the installed APK's hash.
        String path = "/plans/" + baseSha + "-" + Fixture.sha(update) + ".json";
        Fixture.write(new File(cdn, "game" + path), new JSONObject().put("protocol", 1)
            .put("baseSha256", baseSha).put("targetSha256", Fixture.sha(update))
            .put("targetBytes", update.length())
            .put("payload", new JSONObject().put("sha256", patchSha).put("bytes", patchBytes.length)
                .put("path", "/objects/" + patchSha + ".patch"))
            .put("operations", operations).toString());
        return new JSONArray().put(new JSONObject().put("baseSha256", baseSha).put("path", path));
    }

    /** A plan that takes the first bytes that both APKs share from the base and the rest from a patch. */
    private JSONArray patch() throws Exception {
        byte[] from = Files.readAllBytes(installed.toPath());
        byte[] to = Files.readAllBytes(update.toPath());
        // Counts the shared prefix. For example, if the first 1000 bytes agree and the update is
        // 1500 long, the plan copies 1000 bytes from the base and the last 500 from a 500-byte
        // patch.
        int shared = 0;
        while (shared < from.length && shared < to.length && from[shared] == to[shared]) shared++;
        return plan(Arrays.copyOfRange(to, shared, to.length), new JSONArray()
            .put(new JSONObject().put("source", "base").put("offset", 0).put("size", shared))
            .put(new JSONObject().put("source", "patch").put("offset", 0).put("size", to.length - shared)));
    }

    private DownloadManager manager() { return (DownloadManager)app.getSystemService(Context.DOWNLOAD_SERVICE); }

    /** Polls without the download service until the check has ended. */
    private JSONObject checked() throws Exception {
        // Never calls DownloadService.work, so no download moves on and the status shows the
        // request just after it was queued.
        JSONObject status;
        while ((status = new JSONObject(GameDelivery.poll())).getString("stage").matches("checking|preparing")) Thread.sleep(20);
        return status;
    }

    private JSONObject check(String baseUrl) throws Exception {
        GameDelivery.begin(app, baseUrl);
        return checked();
    }

    /**
     * Reads the path of the DownloadManager request with that id. The tests rely on ids counting
     * from 1 within a test, as requested(1) and requested(2) show.
     */
    private String requested(long id) { return shadowOf(shadowOf(manager()).getRequest(id)).getUri().getPath(); }

    @Test public void checkSaysCurrentAndKeepsTheContentManifest() throws Exception {
        release(installed, 1, new JSONArray());
        GameDelivery.begin(app, base);
        assertStage("current", until(GameDelivery::poll, app));
        // The content manifest belongs to the installed version code; asking for version 2 gives
        // an empty string.
        assertEquals("{\"version\":7}", GameDelivery.hotManifest(1));
        assertEquals("", GameDelivery.hotManifest(2));
    }

    @Test public void patchedUpdateDownloadsAssemblesAndIsReady() throws Exception {
        release(update, 2, patch());
        JSONObject status = check(base);
        assertStage("downloading", status);
        // Right after the check nothing is done and total is positive. The first request fetches
        // the patch object, not the full APK.
        assertEquals(0, status.getLong("done"));
        assertTrue(status.getLong("total") > 0);
        assertTrue(requested(1).matches("/game/objects/[0-9a-f]{64}\\.patch"));
        assertStage("ready", until(GameDelivery::poll, app));
        assertArrayEquals(Files.readAllBytes(update.toPath()),
            Files.readAllBytes(new File(app.getFilesDir(), "game-update/ready.apk").toPath()));
    }

    @Test public void installAsksForThePermissionThenOpensTheVerifiedApk() throws Exception {
        release(update, 2, new JSONArray());
        GameDelivery.begin(app, base);
        assertStage("ready", until(GameDelivery::poll, app));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without install permission, install opens the unknown-sources settings for this package
        // instead of the installer.
        GameDelivery.install(activity);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:com.velranex.delivery"), settings.getData());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once permission is granted, the same call starts ACTION_VIEW with a read grant on the
        // provider URI, and reading that URI gives the update's exact bytes.
        GameDelivery.install(activity);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream input = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(update.toPath()), input.readAllBytes());
        }
        // Only the provider's fixed path is served; the stored file's own name is refused.
        assertThrows(FileNotFoundException.class, () -> app.getContentResolver()
            .openInputStream(Uri.parse("content://com.velranex.delivery.gameupdate/ready.apk")));
    }

    @Test public void baseUrlAndPathsAreChecked() throws Exception {
        release(update, 2, new JSONArray());
        // The CDN would answer both with the startup file or the plan: only the rules refuse them.
        assertStage("error", check(server.origin() + "/cdn/../game"));
        JSONArray plans = patch();
        // Rewrites the plan's path with a dot-dot segment that still resolves to the same plan
        // file.
        plans.getJSONObject(0).put("path", plans.getJSONObject(0).getString("path").replace("/plans/", "/plans/x/../"));
        release(update, 2, plans);
        assertStage("error", check(base));
    }

    @Test public void invalidReleasesAndMatchingPlansEndTheCheck() throws Exception {
        // A release naming another package must end in error even though the APK itself is valid.
        JSONObject other = release(update, 2, new JSONArray());
        other.getJSONObject("apk").put("packageName", "com.other.game");
        startup(other);
        assertStage("error", check(base));
        // A range one byte past the end of the installed APK, then ranges short of the release size.
        release(update, 2, plan(new byte[(int)update.length()], new JSONArray()
            .put(new JSONObject().put("source", "base").put("offset", installed.length() - 10).put("size", 11))
            .put(new JSONObject().put("source", "patch").put("offset", 0).put("size", update.length() - 11))));
        // The stage is error straight after the check, so the range rules apply before any
        // download starts.
        assertStage("error", check(base));
        release(update, 2, plan(new byte[16], new JSONArray()
            .put(new JSONObject().put("source", "patch").put("offset", 0).put("size", 16))));
        assertStage("error", check(base));
    }

    @Test public void verificationRefusesAnotherSignerAndAVersionNotNewer() throws Exception {
        File other = Fixture.key(temporary.getRoot(), "other");
        // Version 2 is signed by another key, and signerSha256 names that key. The release agrees
        // with its APK, and only the installed app's signer differs.
        JSONObject value = release(Fixture.apk(temporary.getRoot(), 2, other), 2, new JSONArray());
        value.getJSONObject("apk").put("signerSha256", Fixture.signer(other));
        startup(value);
        GameDelivery.begin(app, base);
        assertStage("error", until(GameDelivery::poll, app));
        release(update, 2, new JSONArray());
        assertStage("downloading", check(base));
        // Installing version 2 during the download means the finished APK is no longer newer than
        // the installed one.
        PackageArchiveStub.install(app, update);
        assertStage("error", until(GameDelivery::poll, app));
    }

    @Test public void failedPatchIsFetchedWholeNextTime() throws Exception {
        release(update, 2, plan(new byte[(int)update.length()], new JSONArray()
            .put(new JSONObject().put("source", "patch").put("offset", 0).put("size", update.length()))));
        // The patch is all zero bytes. It matches its own hash and downloads, but it assembles
        // into something other than the update, so the attempt ends in error.
        GameDelivery.begin(app, base);
        assertStage("error", until(GameDelivery::poll, app));
        // The next begin skips the failed plan and requests the whole APK object, as download id
        // 2.
        assertStage("downloading", check(base));
        assertEquals("/game/objects/" + Fixture.sha(update) + ".apk", requested(2));
        assertStage("ready", until(GameDelivery::poll, app));
    }

    @Test public void laterBeginResumesTheSavedDownload() throws Exception {
        release(update, 2, new JSONArray());
        assertStage("downloading", check(base));
        // A second begin during the download reuses the saved request: the stage stays downloading
        // and request 1 is still held.
        assertStage("downloading", check(base));
        assertNotNull(shadowOf(manager()).getRequest(1));
        assertStage("ready", until(GameDelivery::poll, app));
    }

    @Test public void tooLittleStorageEndsTheCheck() throws Exception {
        // With only 100 available blocks, the check ends in error before any download.
        ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 100, 100);
        release(update, 2, new JSONArray());
        assertStage("error", check(base));
    }
}
