// Stand-in for the device's sign-in (credential) service; see README.md.
package stubs;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's sign-in (credential) service: a shadow of the framework
 * CredentialManager that androidx.credentials calls. It answers no account unless the host has set
 * a credential or another failure, or has told it to keep the chooser open without an answer.
 * Robolectric resets none of this: the host calls reset() where a run starts.
 */
@Implements(value = CredentialManager.class, minSdk = 34)
public class CredentialServiceStub {
    private static Credential credential;
    private static String failure;
    private static boolean silent;

    public static void reset() {
        credential = null;
        failure = null;
        silent = false;
    }

    /** A credential of any type, as the chosen account's provider would return it. */
    public static void answer(String type, Bundle data) { credential = new Credential(type, data); }

    /** A Google account's ID token credential. */
    public static void answerGoogle(String id, String idToken) {
        Bundle data = new Bundle();
        data.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID", id);
        data.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN", idToken);
        answer("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL", data);
    }

    /** A GetCredentialException type, such as GetCredentialException.TYPE_USER_CANCELED. */
    public static void fail(String type) { failure = type; }

    /** The chooser stays open and never answers. */
    public static void hold() { silent = true; }

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal signal,
                                 Executor executor,
                                 OutcomeReceiver<GetCredentialResponse, GetCredentialException> receiver) {
        // The context, request and cancellation signal are never read: any request gets the set
        // credential or failure whatever options it carries, and cancelling a held call does
        // nothing, whereas the framework matches the request's options against the device's
        // providers and honours the signal.
        if (silent) return;
        if (credential != null && failure == null) {
            GetCredentialResponse response = new GetCredentialResponse(credential);
            executor.execute(() -> receiver.onResult(response));
        } else {
            GetCredentialException error = new GetCredentialException(
                failure == null ? GetCredentialException.TYPE_NO_CREDENTIAL : failure);
            executor.execute(() -> receiver.onError(error));
        }
    }
}
