/*
 * Runs one Google ID-token sign-in at a time through Credential Manager and exposes its progress
 * as a JSON string for the caller to poll. begin checks its inputs, bumps a generation counter and
 * installs a cancellation signal, then posts a launch runnable that waits for the activity window
 * to be ready before request opens the chooser. The credential callbacks, the watchdog timeout and
 * a launch failure all finish through result, which ignores any attempt whose generation is no
 * longer current. The shared state is static and guarded by the class monitor; poll hands out the
 * latest status and dispose abandons the attempt in flight.
 */
package com.velranex.delivery;

import android.app.Activity;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialInterruptedException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONObject;

public final class GoogleLogin {
    /**
     * Main-looper handler: launch retries, the watchdog and the Credential Manager callbacks
     * (through the executor passed in request) all run on it.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Latest JSON snapshot returned by poll; it reads "idle" until begin writes a stage.
     */
    private static String status = "{\"stage\":\"idle\"}";
    /**
     * Incremented by each begin and dispose; an attempt's id stays valid only while it equals
     * this, so callbacks from an older attempt are dropped.
     */
    private static long generation;
    private static boolean busy;
    private static CancellationSignal cancellation;
    private static Runnable launch;
    private static Runnable watchdog;

    /**
     * True only for the attempt still in flight. For example, after begin got id 3, a later begin
     * makes generation 4, and any result(3, ...) then returns without touching status.
     */
    private static synchronized boolean current(long id) {
        return busy && id == generation;
    }

    /**
     * Callers hold the class lock, because launch and watchdog are only written under it.
     */
    private static void clearScheduled() {
        if (launch != null) main.removeCallbacks(launch);
        if (watchdog != null) main.removeCallbacks(watchdog);
        launch = null;
        watchdog = null;
    }

    /**
     * idToken is added only when non-empty, so error stages never carry one; a JSON failure
     * collapses to a bare error stage.
     */
    private static String progress(String stage, String phase, String reasonCode, String identityToken) {
        try {
            JSONObject value = new JSONObject()
                    .put("stage", stage)
                    .put("phase", phase)
                    .put("reasonCode", reasonCode);
            if (identityToken != null && !identityToken.isEmpty()) value.put("idToken", identityToken);
            return value.toString();
        } catch (Exception e) {
            return "{\"stage\":\"error\"}";
        }
    }

    /**
     * Terminal transition for an attempt: it marks the attempt idle, drops the signal without
     * cancelling it, and removes the scheduled runnables so the watchdog cannot later overwrite a
     * success with timeout.
     */
    private static synchronized void result(long id, String stage, String reasonCode, String identityToken) {
        if (!current(id)) return;
        busy = false;
        cancellation = null;
        clearScheduled();
        status = progress(stage, "", reasonCode, identityToken);
    }

    /**
     * Exceptions from cancel are swallowed so that cleanup still finishes; callers invoke this
     * after leaving the lock.
     */
    private static void cancel(CancellationSignal signal) {
        if (signal == null) return;
        try { signal.cancel(); } catch (RuntimeException ignored) {}
    }

    /**
     * Watchdog body: the signal is captured before result clears the field, then cancelled to
     * abort the pending request; a late onError finds the id stale and changes nothing.
     */
    private static void expire(long id) {
        CancellationSignal signal;
        synchronized (GoogleLogin.class) {
            if (!current(id)) return;
            signal = cancellation;
            result(id, "error", "timeout", null);
        }
        cancel(signal);
    }

    public static void begin(Activity activity, String serverClientId, String nonce,
                             boolean explicitButton) {
        // Uses a 180 s timeout, which is also the upper clamp.
        begin(activity, serverClientId, nonce, explicitButton, 180);
    }

    public static void begin(Activity activity, String serverClientId, String nonce,
                             boolean explicitButton, int timeoutSeconds) {
        // Every call supersedes the earlier attempt, even when the new one fails validation; the
        // earlier signal is cancelled only after the lock is released.
        CancellationSignal previous;
        final long id;
        final CancellationSignal signal;
        synchronized (GoogleLogin.class) {
            previous = cancellation;
            id = ++generation;
            busy = false;
            cancellation = null;
            clearScheduled();
            // Validation failures set an error status with busy false, so the next poll returns it
            // once and then reverts to idle.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                status = progress("error", "", "activity_unavailable", null);
                signal = null;
            } else if (serverClientId == null
                    || !serverClientId.endsWith(".apps.googleusercontent.com")
                    || nonce == null || nonce.length() < 32) {
                // The server client ID must end in .apps.googleusercontent.com and the nonce must
                // have at least 32 characters.
                status = progress("error", "", "invalid_configuration", null);
                signal = null;
            } else {
                busy = true;
                signal = new CancellationSignal();
                cancellation = signal;
                status = progress("waiting", "activity", "", null);
            }
        }
        cancel(previous);
        if (signal == null) return;
        // Window-readiness deadline: launch keeps retrying for up to 3 s after this point.
        final long readyDeadline = SystemClock.elapsedRealtime() + 3_000L;

        // current(id) is checked again because another begin or a dispose may have run between the
        // two locked sections.
        synchronized (GoogleLogin.class) {
            if (!current(id)) return;
            watchdog = () -> expire(id);
            // Clamps the timeout to 5..180 s: for example, 2 becomes 5, 600 becomes 180, and 60
            // arms the watchdog at 60000 ms.
            int seconds = Math.max(5, Math.min(180, timeoutSeconds));
            main.postDelayed(watchdog, seconds * 1000L);
            // launch holds this same runnable, including its delayed reposts, so removeCallbacks
            // in clearScheduled also removes a pending retry.
            main.post(launch = new Runnable() {
                @Override public void run() {
                    if (!current(id) || signal.isCanceled()) return;
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        result(id, "error", "activity_unavailable", null);
                        return;
                    }
                    View decorView = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
                    // The chooser starts only once the decor view is attached and the activity has
                    // focus; otherwise the runnable retries every 100 ms, roughly 30 times, before
                    // failing with activity_not_ready.
                    if (decorView == null || !decorView.isAttachedToWindow()
                            || !activity.hasWindowFocus()) {
                        if (SystemClock.elapsedRealtime() >= readyDeadline) {
                            result(id, "error", "activity_not_ready", null);
                            return;
                        }
                        // The repost happens under the lock, so it cannot follow a begin or
                        // dispose that has already cleared the scheduled callbacks.
                        synchronized (GoogleLogin.class) {
                            if (current(id) && !signal.isCanceled()) {
                                main.postDelayed(this, 100L);
                            }
                        }
                        return;
                    }
                    request(activity, serverClientId, nonce, explicitButton, id, signal);
                }
            });
        }
    }

    private static void request(Activity activity, String serverClientId, String nonce,
                                boolean explicitButton, long id, CancellationSignal signal) {
        final CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback =
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
            // Only a CustomCredential of the Google ID-token type is accepted; any other
            // credential ends as credential_type, and an exception during parsing ends as
            // credential_parse.
            @Override public void onResult(GetCredentialResponse response) {
                try {
                    Credential credential = response.getCredential();
                    if (!(credential instanceof CustomCredential)
                            || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                            .equals(credential.getType())) {
                        result(id, "error", "credential_type", null);
                        return;
                    }
                    GoogleIdTokenCredential google = GoogleIdTokenCredential.createFrom(credential.getData());
                    result(id, "success", "", google.getIdToken());
                } catch (Exception e) {
                    result(id, "error", "credential_parse", null);
                }
            }
            // cancelled and no_account become their own stage, and every other reason uses stage
            // error; for example, NoCredentialException yields stage no_account with reason
            // no_account.
            @Override public void onError(GetCredentialException error) {
                String reason;
                if (error instanceof GetCredentialCancellationException) reason = "cancelled";
                else if (error instanceof NoCredentialException) reason = "no_account";
                else if (error instanceof GetCredentialProviderConfigurationException) reason = "provider_configuration";
                else if (error instanceof GetCredentialUnsupportedException) reason = "unsupported";
                else if (error instanceof GetCredentialInterruptedException) reason = "interrupted";
                else reason = "credential_failure";
                result(id, (reason.equals("cancelled") || reason.equals("no_account"))
                        ? reason : "error", reason, null);
            }
        };
        try {
            // The phase moves from activity to chooser just before the request is built, unless
            // the attempt was superseded in the meantime.
            synchronized (GoogleLogin.class) {
                if (!current(id) || signal.isCanceled()) return;
                status = progress("waiting", "chooser", "", null);
            }
            GetCredentialRequest.Builder builder = new GetCredentialRequest.Builder();
            // explicitButton selects the Sign in with Google button flow; otherwise the ID-token
            // option lists all accounts, not only previously authorized ones, with auto-select
            // off.
            if (explicitButton) {
                builder.addCredentialOption(new GetSignInWithGoogleOption.Builder(serverClientId)
                        .setNonce(nonce)
                        .build());
            } else {
                builder.addCredentialOption(new GetGoogleIdOption.Builder()
                        .setServerClientId(serverClientId)
                        .setNonce(nonce)
                        .setFilterByAuthorizedAccounts(false)
                        .setAutoSelectEnabled(false)
                        .build());
            }
            CredentialManager manager = CredentialManager.create(activity);
            // The signal lets expire, begin and dispose abort this request.
            manager.getCredentialAsync(activity, builder.build(), signal,
                    runnable -> main.post(runnable), callback);
        } catch (Exception e) {
            result(id, "error", "launch_failure", null);
        }
    }

    /**
     * Reading a terminal status consumes it: the first poll after a result returns that result and
     * resets to idle, while an attempt in flight repeats its current stage.
     */
    public static synchronized String poll() {
        String value = status;
        if (!busy) status = "{\"stage\":\"idle\"}";
        return value;
    }

    /**
     * Bumping generation turns any callback already posted for the old id into a no-op.
     */
    public static void dispose() {
        CancellationSignal previous;
        synchronized (GoogleLogin.class) {
            ++generation;
            previous = cancellation;
            cancellation = null;
            busy = false;
            clearScheduled();
            status = "{\"stage\":\"idle\"}";
        }
        cancel(previous);
    }
}
