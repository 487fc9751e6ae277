/*
 * Downloads content bundles named by their SHA-256 through the system DownloadManager into
 * app-specific external storage, and records each download id and expected size in the
 * "hot-content" preferences. begin accepts only a URL under the static base's /hot/objects/ path
 * and reuses a live or completed download before enqueueing a new one; poll reads the stored id
 * back to report progress as JSON; invalidate removes the download, its preference entries and the
 * file. verify checks an RSA SHA-256 signature over Base64 data against a certificate's key,
 * setting reads and writes a fixed set of string keys, and restart hands off to
 * HotRestartActivity.
 */
package com.velranex.delivery;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.json.JSONObject;

public final class HotContent {
    /**
     * All three arguments are Base64; the payload is capped at 256 KiB and the signature at 1 KiB
     * before any crypto work, and any decode, certificate or verification exception yields false
     * instead of throwing.
     */
    public static boolean verify(String data, String sig, String cert) {
        try {
            byte[] payload = Base64.decode(data, Base64.DEFAULT);
            byte[] signature = Base64.decode(sig, Base64.DEFAULT);
            if (payload.length > 256 * 1024 || signature.length > 1024) {
                return false;
            }
            Certificate certificate = CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.decode(cert, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(certificate.getPublicKey());
            verifier.update(payload);
            return verifier.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only a lowercase 64-hex digest is accepted, so the file is always <digest>.zip inside
     * hot-content-downloads; this throws if external storage is unavailable or the directory
     * cannot be created.
     */
    private static File file(Activity activity, String sha256) {
        if (!sha256.matches("[0-9a-f]{64}")) throw new IllegalArgumentException();
        File storageRoot = activity.getExternalFilesDir(null);
        if (storageRoot == null) throw new IllegalStateException();
        File directory = new File(storageRoot, "hot-content-downloads");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IllegalStateException();
        return new File(directory, sha256 + ".zip");
    }

    public static synchronized void begin(Activity activity, String staticBase, String url,
                                          String sha256, long bytes) {
        try {
            URI staticUri = new URI(staticBase);
            URI object = new URI(url);
            // The URL must use https with the same scheme and authority as staticBase, have no
            // query or fragment, and have a path equal to the base path plus
            // /hot/objects/<sha256>.zip; for example, base path /s and hash h require
            // /s/hot/objects/h.zip. The size must be between 1 byte and 128 MiB.
            if (!"https".equals(staticUri.getScheme())
                    || !staticUri.getScheme().equals(object.getScheme())
                    || !staticUri.getAuthority().equals(object.getAuthority())
                    || object.getRawQuery() != null || object.getRawFragment() != null
                    || !object.getPath().equals(staticUri.getPath()
                    + "/hot/objects/" + sha256 + ".zip")
                    || bytes < 1L || bytes > 128L * 1024L * 1024L) {
                throw new IllegalArgumentException();
            }
            File destination = file(activity, sha256);
            SharedPreferences store = activity.getSharedPreferences("hot-content", Context.MODE_PRIVATE);
            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            long existing = store.getLong(sha256, -1L);
            // A stored id is kept when its download is still pending or running, or has succeeded
            // with a file of the expected length. A failed download, a success with a missing or
            // wrongly sized file, or an id DownloadManager no longer reports is removed and
            // enqueued again.
            if (existing != -1L) {
                try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(existing))) {
                    if (cursor.moveToFirst()) {
                        int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                        if (status == DownloadManager.STATUS_FAILED
                                || (status == DownloadManager.STATUS_SUCCESSFUL
                                && (!destination.isFile() || destination.length() != bytes))) {
                            manager.remove(existing);
                        } else {
                            return;
                        }
                    } else {
                        manager.remove(existing);
                    }
                }
            }
            // A leftover file at the destination is deleted before enqueueing.
            if (destination.exists() && !destination.delete()) throw new IllegalStateException();
            long id = manager.enqueue(new DownloadManager.Request(Uri.parse(url))
                    .setTitle("게임 업데이트").setDescription("홈 화면에서도 다운로드가 계속됩니다")
                    .setDestinationUri(Uri.fromFile(destination))
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setAllowedOverMetered(true));
            // commit writes synchronously, so the id and the expected size (under sha256 +
            // ".bytes", reported by poll as total) are stored before begin returns.
            store.edit().putLong(sha256, id).putLong(sha256 + ".bytes", bytes).commit();
        } catch (Exception e) {
            // Any failure, validation included, surfaces as this single exception with a fixed
            // message.
            throw new IllegalStateException("HOT_DOWNLOAD_START_FAILED");
        }
    }

    /**
     * file() runs first, so an invalid digest throws before preferences or downloads are touched.
     */
    public static synchronized void invalidate(Activity activity, String sha256) {
        File destination = file(activity, sha256);
        SharedPreferences store = activity.getSharedPreferences("hot-content", Context.MODE_PRIVATE);
        long id = store.getLong(sha256, -1L);
        if (id != -1L) {
            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            manager.remove(id);
        }
        store.edit().remove(sha256).remove(sha256 + ".bytes").commit();
        if (destination.exists()) destination.delete();
    }

    /**
     * A missing row gives error; otherwise successful maps to ready with the file path, failed
     * maps to error, and any other status maps to downloading, with total taken from the size
     * passed to begin, or 0.
     */
    public static synchronized String poll(Activity activity, String sha256) {
        try {
            SharedPreferences store = activity.getSharedPreferences("hot-content", Context.MODE_PRIVATE);
            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            long id = store.getLong(sha256, -1L);
            try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
                if (!cursor.moveToFirst()) return "{\"stage\":\"error\"}";
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                String stage = status == DownloadManager.STATUS_SUCCESSFUL ? "ready"
                        : status == DownloadManager.STATUS_FAILED ? "error" : "downloading";
                return new JSONObject()
                        .put("stage", stage)
                        .put("done", cursor.getLong(cursor.getColumnIndexOrThrow(
                                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)))
                        .put("total", store.getLong(sha256 + ".bytes", 0L))
                        .put("path", stage.equals("ready") ? file(activity, sha256).getAbsolutePath() : "")
                        .toString();
            }
        } catch (Exception e) {
            return "{\"stage\":\"error\"}";
        }
    }

    /**
     * Passes this process's pid under oldPid so HotRestartActivity can end it.
     */
    public static void restart(Activity activity) {
        Intent intent = new Intent(activity, HotRestartActivity.class)
                .putExtra("oldPid", Process.myPid())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Only the manifest, attempt and blocked keys are readable; a missing entry reads as the empty
     * string.
     */
    public static String setting(Activity activity, String key) {
        if (!key.equals("manifest") && !key.equals("attempt") && !key.equals("blocked")) {
            throw new IllegalArgumentException();
        }
        return activity.getSharedPreferences("hot-content", Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * Uses the same three-key whitelist, rejects values longer than 512 K characters, and returns
     * whether commit succeeded.
     */
    public static boolean setting(Activity activity, String key, String value) {
        if ((!key.equals("manifest") && !key.equals("attempt") && !key.equals("blocked"))
                || value.length() > 512 * 1024) {
            throw new IllegalArgumentException();
        }
        return activity.getSharedPreferences("hot-content", Context.MODE_PRIVATE)
                .edit().putString(key, value).commit();
    }
}
