/*
 * Drives the library end to end under Robolectric. run() sets up the device: a launchable game
 * activity, free storage, an installed APK, install permission, the download service and a
 * credential answer. It then calls the update check, install, hot content, settings, restart and
 * sign-in in that order, printing each returned string. Inputs are system properties, and unset
 * ones read as empty strings. untilFinal holds the shared loop: poll, print, let the download
 * service take a step, and repeat while the stage is still in progress.
 */
package com.velranex.delivery;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

import stubs.CdnServer;
import stubs.CredentialServiceStub;
import stubs.DownloadService;
import stubs.PackageArchiveStub;

/**
 * The start: plays the game engine's part, calling the library's static methods as a game's
 * scripts would, with every input from the command line (see the README), and prints every string
 * that the library returns, in order. Android is Robolectric; the rest is stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {
    /**
     * Missing properties become "" rather than null, so callers test isEmpty() and skip optional
     * steps such as the credential answer.
     */
    private static String input(String name) { return System.getProperty(name, ""); }

    /**
     * Returns the named file's bytes as unwrapped Base64, the form HotContent.verify takes, or ""
     * when the property is unset.
     */
    private static String file(String name) throws Exception {
        if (input(name).isEmpty()) return "";
        return Base64.encodeToString(Files.readAllBytes(new File(input(name)).toPath()), Base64.NO_WRAP);
    }

    /** Polls until a final stage, the download service working between polls, as a device would. */
    private static void untilFinal(Supplier<String> poll, Application app) throws Exception {
        String status;
        do {
            // The sleep gives background work time, and idleMainLooper runs anything posted to the
            // main thread before the status is read.
            Thread.sleep(100);
            idleMainLooper();
            System.out.println(status = poll.get());
            // Work runs after the print, so each printed status shows the state before that step
            // of download progress.
            DownloadService.work(app);
        } while (status.matches(".*\"stage\":\"(checking|preparing|downloading|verifying|waiting)\".*"));
    }

    @Test public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity game = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers the activity as the launcher entry, which the restart step later relaunches.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(app, Activity.class)).getComponentName(), launcher);
        // Reports 1,048,576 total, free and available blocks for the files directory, so the
        // storage check passes.
        ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
        PackageArchiveStub.install(app, new File(input("apk")));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        DownloadService.start(app);
        CredentialServiceStub.reset();
        if (!input("idToken").isEmpty()) CredentialServiceStub.answerGoogle("player", input("idToken"));
        // The game process is pid 1000 and the restart screen later runs as 1001; the last restart
        // line shows which of the two were killed.
        ShadowProcess.setPid(1000);

        try (CdnServer cdn = new CdnServer(new File(input("cdn")))) {
            String base = cdn.origin() + input("base");
            GameDelivery.begin(game, base);
            untilFinal(GameDelivery::poll, app);
            System.out.println(GameDelivery.hotManifest((int)app.getPackageManager()
                .getPackageInfo(app.getPackageName(), 0).getLongVersionCode()));
            GameDelivery.install(game);
            // Null when install started nothing; otherwise its data URI is read back through the
            // provider and only the served size is printed.
            Intent install = shadowOf(game).getNextStartedActivity();
            System.out.println(install);
            if (install != null && install.getData() != null) {
                try (InputStream served = app.getContentResolver().openInputStream(install.getData())) {
                    System.out.println(served.readAllBytes().length + " bytes served");
                }
            }

            System.out.println(HotContent.verify(file("data"), file("sig"), file("cert")));
            String sha = input("hot");
            try {
                HotContent.begin(game, base, base + "/hot/objects/" + sha + ".zip", sha, Long.parseLong(input("hotBytes")));
                untilFinal(() -> HotContent.poll(game, sha), app);
                // Reached only when begin did not throw; a refused begin throws
                // IllegalStateException, and its message is printed instead.
                HotContent.invalidate(game, sha);
            } catch (IllegalStateException e) {
                System.out.println(e.getMessage());
            }
        }
        // Runs after the CDN server has closed; the setter's result, then the read-back value, are
        // printed.
        System.out.println(HotContent.setting(game, "attempt", "1"));
        System.out.println(HotContent.setting(game, "attempt"));

        HotContent.restart(game);
        Intent restart = shadowOf(game).getNextStartedActivity();
        System.out.println(restart);
        ShadowProcess.setPid(1001);
        // Starts the restart screen from the intent that restart() produced, as pid 1001, and
        // idles two seconds so its timed kill and relaunch have both run.
        HotRestartActivity screen = Robolectric.buildActivity(HotRestartActivity.class, restart).setup().get();
        idleMainLooper(2, TimeUnit.SECONDS);
        System.out.println(shadowOf(screen).getNextStartedActivity());
        System.out.println("killed 1000: " + ShadowProcess.wasKilled(1000) + ", killed 1001: " + ShadowProcess.wasKilled(1001));

        // Sign-in runs last and gets the stub's token only if idToken was given; dispose then
        // drops the attempt.
        GoogleLogin.begin(game, input("clientId"), input("nonce"), false);
        untilFinal(GoogleLogin::poll, app);
        GoogleLogin.dispose();
    }
}
