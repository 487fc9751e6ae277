// Stand-in for Android's download service, which Robolectric lacks; see README.md.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Stand-in for Android's download service. Robolectric's DownloadManager records requests and
 * never downloads; work() performs the pending ones, as the service would in the background: the
 * bytes fetched over HTTPS go to the request's destination and the status becomes successful, or
 * failed when the server does not answer 200.
 */
public final class DownloadService {
    private DownloadService() {}

    /** A device's first download id is 1 and Robolectric's is 0, so the host spends 0 first. */
    public static void start(Context context) {
        DownloadManager manager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        manager.remove(manager.enqueue(new DownloadManager.Request(Uri.parse("https://localhost/"))));
    }

    public static void work(Context context) {
        DownloadManager manager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) continue;
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                perform(shadowOf(shadowOf(manager).getRequest(id)));
            }
        }
    }

    private static void perform(ShadowDownloadManager.ShadowRequest request) {
        try {
            HttpsURLConnection connection = (HttpsURLConnection)new URL(request.getUri().toString()).openConnection();
            // Redirects are not followed, so a 3xx answer reaches the check below and fails the
            // download, unlike the device's service, which follows them.
            connection.setInstanceFollowRedirects(false);
            try (InputStream input = connection.getInputStream()) {
                if (connection.getResponseCode() != 200) throw new IOException("http");
                File destination = new File(request.getDestination().getPath());
                request.setBytesSoFar(Files.copy(input, destination.toPath(), StandardCopyOption.REPLACE_EXISTING));
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any I/O error fails the download at once, where the device's service may instead
            // pause and retry on network errors.
            request.setStatus(DownloadManager.STATUS_FAILED);
        }
    }
}
