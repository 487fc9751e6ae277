/*
 * Tests GoogleLogin's begin, poll and dispose cycle, with answers coming from
 * CredentialServiceStub. The stub and any earlier attempt are reset before each test. attempt
 * begins, idles the main looper so the answer is delivered, and polls once. assertResult also
 * checks that an idToken never appears in a status that is not success.
 */
package com.velranex.delivery;

import static com.velranex.delivery.Fixture.assertStage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.credentials.GetCredentialException;
import android.os.Bundle;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.CredentialServiceStub;

@RunWith(RobolectricTestRunner.class)
public class GoogleLoginTest {
    /**
     * A client id ending in .apps.googleusercontent.com; badInputEndsAtOnce shows that another
     * suffix is refused.
     */
    private static final String CLIENT = "1234-game.apps.googleusercontent.com";
    /**
     * 32 hex characters; the nonce "short" is refused as invalid_configuration.
     */
    private static final String NONCE = "0123456789abcdef0123456789abcdef";
    private Activity activity;

    @Before public void setUp() {
        CredentialServiceStub.reset();
        GoogleLogin.dispose();
        // Built resumed and focused; badInputEndsAtOnce later finishes it to show that a finished
        // activity is refused.
        activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
    }

    private static JSONObject poll() throws Exception { return new JSONObject(GoogleLogin.poll()); }

    private JSONObject attempt(boolean explicitButton) throws Exception {
        GoogleLogin.begin(activity, CLIENT, NONCE, explicitButton);
        idleMainLooper();
        return poll();
    }

    private static void assertResult(String stage, String reasonCode, JSONObject status) throws Exception {
        assertStage(stage, status);
        assertEquals(reasonCode, status.getString("reasonCode"));
        assertFalse(status.has("idToken"));
    }

    @Test public void signInGivesTheIdToken() throws Exception {
        CredentialServiceStub.answerGoogle("player@example.com", "id-token-1");
        JSONObject status = attempt(false);
        assertStage("success", status);
        assertEquals("id-token-1", status.getString("idToken"));
    }

    @Test public void badInputEndsAtOnce() throws Exception {
        GoogleLogin.begin(activity, "1234-game.example.com", NONCE, false);
        // Configuration errors and a null or finished activity show up at the very next poll,
        // without idling the looper.
        assertResult("error", "invalid_configuration", poll());
        GoogleLogin.begin(activity, CLIENT, "short", false);
        assertResult("error", "invalid_configuration", poll());
        GoogleLogin.begin(null, CLIENT, NONCE, false);
        assertResult("error", "activity_unavailable", poll());
        activity.finish();
        GoogleLogin.begin(activity, CLIENT, NONCE, false);
        assertResult("error", "activity_unavailable", poll());
    }

    @Test public void failuresEndInTheirStages() throws Exception {
        // With no answer set and the explicit button flag true, the stage and reasonCode are both
        // no_account.
        assertResult("no_account", "no_account", attempt(true));
        CredentialServiceStub.fail(GetCredentialException.TYPE_USER_CANCELED);
        assertResult("cancelled", "cancelled", attempt(false));
        CredentialServiceStub.fail(GetCredentialException.TYPE_INTERRUPTED);
        assertResult("error", "interrupted", attempt(false));
        CredentialServiceStub.reset();
        Bundle password = new Bundle();
        password.putString("android.credentials.BUNDLE_KEY_ID", "player");
        password.putString("android.credentials.BUNDLE_KEY_PASSWORD", "secret");
        // A password credential answer, not a Google one, is refused with credential_type.
        CredentialServiceStub.answer("android.credentials.TYPE_PASSWORD_CREDENTIAL", password);
        assertResult("error", "credential_type", attempt(false));
    }

    @Test public void heldChooserTimesOutAndTheResultIsReturnedOnce() throws Exception {
        CredentialServiceStub.hold();
        GoogleLogin.begin(activity, CLIENT, NONCE, false, 0);
        idleMainLooper();
        // While the chooser is held, polls stay at waiting; idling five seconds of main-looper
        // time reaches the timeout.
        assertStage("waiting", poll());
        assertStage("waiting", poll());
        idleMainLooper(5, TimeUnit.SECONDS);
        assertResult("error", "timeout", poll());
        // A final result is handed out once; the next poll reports idle.
        assertStage("idle", poll());
    }

    @Test public void disposeDropsTheAttempt() throws Exception {
        CredentialServiceStub.answerGoogle("player@example.com", "id-token-1");
        GoogleLogin.begin(activity, CLIENT, NONCE, false);
        // dispose runs before the looper delivers the answer, so the answer is dropped and poll
        // says idle.
        GoogleLogin.dispose();
        idleMainLooper();
        assertStage("idle", poll());
    }
}
