/*
 * Checks an HTTPS origin for a newer build of the running app, downloads either the full APK or a
 * patch through the system DownloadManager, rebuilds and verifies the APK, and hands it to the
 * package installer. begin runs a background check that fetches a per-version startup manifest,
 * validates it, reuses or clears a persisted job, picks a patch plan matching the installed APK's
 * hash, and enqueues a download whose description is saved in SharedPreferences. Callers then call
 * poll repeatedly; once the download succeeds it starts finish, which verifies the payload,
 * assembles assembling.apk, verifies that and renames it to ready.apk. install acts only while the
 * stage is ready. The static context, job and status are shared across threads, and the worker
 * flag lets only one check or verify thread run at a time.
 */
package com.velranex.delivery;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GameDelivery {
    /**
     * SharedPreferences file holding the persisted "job" JSON and the "forceFullSha" marker that
     * disables patching for one release hash.
     */
    private static final String PREFS = "game.delivery.v1";
    /**
     * 1 GiB (1,073,741,824 bytes), the cap on release size, patch size and the running total of
     * plan operations.
     */
    private static final long MAX_APK = 1024L * 1024L * 1024L;
    /**
     * True while a begin or finish thread runs; both claim it with compareAndSet and clear it in
     * finally, and poll only returns the cached status while it is set.
     */
    private static final AtomicBoolean worker = new AtomicBoolean(false);
    /**
     * JSON with stage, message, done and total; poll and install test the stage by substring,
     * which relies on JSONObject.toString emitting the compact form without spaces.
     */
    private static volatile String status = "{\"stage\":\"idle\"}";
    /**
     * The active download description, the same JSON persisted under "job": origin, release,
     * baseSha256, payload, optional plan and downloadId; null when nothing is pending.
     */
    private static volatile JSONObject job;
    /**
     * Content section of the last validated startup manifest, served by hotManifest only for the
     * version code in checkedHotBase; -1 there means nothing has been checked.
     */
    private static volatile String checkedHotManifest = "";
    private static volatile long checkedHotBase = -1L;
    /**
     * Application context stored by begin; poll returns the cached status while it is null, and
     * every other helper assumes begin has already run.
     */
    private static Context context;

    /**
     * Replaces the whole status string at once so readers on other threads never see a
     * half-updated stage; if building the JSON fails, the previous status stays.
     */
    private static void state(String stage, String message, long done, long total) {
        try {
            status = new JSONObject()
                .put("stage", stage)
                .put("message", message)
                .put("done", done)
                .put("total", total)
                .toString();
        } catch (Exception ignored) {}
    }

    private static void state(String stage, String message) { state(stage, message, 0, 0); }
    private static void error() { state("error", "연결을 확인하고 다시 시도해 주세요."); }
    private static SharedPreferences prefs() { return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    /**
     * Internal update folder; created on demand, and failure to create it throws so callers fall
     * into their error path.
     */
    private static File folder() throws IOException {
        File root = new File(context.getFilesDir(), "game-update");
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("storage");
        return root;
    }

    /**
     * Payload location in the app's external Downloads folder, named after the payload hash;
     * requireHash limits the name to 64 lowercase hex digits, so it cannot contain path
     * separators.
     */
    private static File payload(JSONObject state) throws Exception {
        String hash = state.getJSONObject("payload").getString("sha256");
        requireHash(hash);
        File path = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (path == null) throw new IOException("storage");
        return new File(path, "game-" + hash + ".bin");
    }
    /**
     * Final verified APK, kept in the internal folder so it survives until clearOld or a newer
     * release replaces it.
     */
    private static File ready() throws IOException { return new File(folder(), "ready.apk"); }
    private static DownloadManager manager() { return (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE); }

    private static PackageInfo installed() throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
    }

    /**
     * Uses the 64-bit code on Android P and later, which includes the major version; older
     * releases only have the int versionCode.
     */
    private static long version(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Each byte is masked to 0..255 and printed as two lowercase digits, e.g. byte -1 becomes
     * "ff", matching the form requireHash accepts.
     */
    private static String hex(byte[] value) {
        StringBuilder output = new StringBuilder(value.length * 2);
        for (byte item : value) output.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return output.toString();
    }

    /**
     * Streams the file in 256 KiB chunks, so a 1 GiB APK is hashed without loading it into memory.
     */
    private static String sha(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[256 * 1024];
            int amount;
            while ((amount = input.read(buffer)) != -1) digest.update(buffer, 0, amount);
        }
        return hex(digest.digest());
    }

    private static void requireHash(String value) throws IOException {
        // Accepts only lowercase hex, so a manifest hash written in uppercase is rejected rather
        // than compared case-insensitively.
        if (value == null || !value.matches("[0-9a-f]{64}")) throw new IOException("hash");
    }

    /**
     * The base must be https with no user info, query or fragment and only [A-Za-z0-9_-] path
     * segments; the path must match one of four fixed shapes, e.g. "/startup/42.json" passes while
     * "/startup/0.json" and a nine-digit version fail.
     */
    private static URL endpoint(String baseUrl, String path) throws Exception {
        URL base = new URL(baseUrl);
        if (!"https".equals(base.getProtocol()) || base.getUserInfo() != null
            || base.getQuery() != null || base.getRef() != null
            || !base.getPath().matches("(/[a-zA-Z0-9_-]+)*")) throw new IOException("origin");
        if (!path.equals("/current.json")
            && !path.matches("/startup/[1-9][0-9]{0,7}\\.json")
            && !path.matches("/objects/[0-9a-f]{64}\\.(apk|patch)")
            && !path.matches("/plans/[0-9a-f]{64}-[0-9a-f]{64}\\.json"))
            throw new IOException("path");
        return new URL(baseUrl + path);
    }

    private static JSONObject getJson(String baseUrl, String path) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection)endpoint(baseUrl, path).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        // With redirects off, any 3xx response is not 200 and throws below, so requests never
        // leave the validated origin.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        try {
            if (connection.getResponseCode() != 200) throw new IOException("http");
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int amount;
                while ((amount = input.read(buffer)) != -1) {
                    // The 2 MiB cap is checked before each write, so an oversized body fails
                    // without buffering past the limit.
                    if (output.size() + amount > 2 * 1024 * 1024) throw new IOException("manifest_size");
                    output.write(buffer, 0, amount);
                }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally {
            // Disconnects on every exit, including the non-200 throw and JSON parse errors.
            connection.disconnect();
        }
    }

    /**
     * A release must use protocol 1, name this package, have a positive version and a size within
     * MAX_APK, and carry a "full" entry whose size, hash and /objects/<sha>.apk path mirror the
     * release itself.
     */
    private static void validateRelease(JSONObject release) throws Exception {
        if (release.getInt("protocol") != 1 || !release.getString("packageName").equals(context.getPackageName())
            || release.getLong("versionCode") <= 0 || release.getLong("bytes") <= 0
            || release.getLong("bytes") > MAX_APK) throw new IOException("release");
        requireHash(release.getString("sha256"));
        requireHash(release.getString("signerSha256"));
        JSONObject full = release.getJSONObject("full");
        if (full.getLong("bytes") != release.getLong("bytes")
            || !full.getString("sha256").equals(release.getString("sha256"))
            || !full.getString("path").equals("/objects/" + release.getString("sha256") + ".apk"))
            throw new IOException("full");
    }

    /**
     * Ties the plan to this exact transition: its base hash must equal the installed APK's hash,
     * and its target hash and size must equal the release.
     */
    private static void validatePlan(JSONObject plan, JSONObject release, String base) throws Exception {
        if (plan.getInt("protocol") != 1 || !base.equals(plan.getString("baseSha256"))
            || !release.getString("sha256").equals(plan.getString("targetSha256"))
            || plan.getLong("targetBytes") != release.getLong("bytes")) throw new IOException("plan");
        JSONObject payload = plan.getJSONObject("payload");
        requireHash(payload.getString("sha256"));
        if (payload.getLong("bytes") <= 0 || payload.getLong("bytes") > MAX_APK
            || !payload.getString("path").equals("/objects/" + payload.getString("sha256") + ".patch"))
            throw new IOException("payload");
        JSONArray operations = plan.getJSONArray("operations");
        // Between 1 and 32,768 operations; an empty plan would build nothing.
        if (operations.length() == 0 || operations.length() > 32 * 1024) throw new IOException("operations");
        long baseBytes = new File(context.getApplicationInfo().sourceDir).length();
        long total = 0;
        // Every operation must copy a non-empty range lying inside its source file.
        for (int index = 0; index < operations.length(); index++) {
            JSONObject operation = operations.getJSONObject(index);
            String source = operation.getString("source");
            long size = operation.getLong("size");
            long offset = operation.getLong("offset");
            // Any source other than "base" or "patch" gets -1 bytes, so every range fails: offset
            // 0 is greater than -1 and throws.
            long sourceBytes = source.equals("base") ? baseBytes
                : source.equals("patch") ? payload.getLong("bytes") : -1;
            // The subtraction form avoids overflow from offset + size; with a 100-byte source,
            // offset 90 size 10 passes while size 11 throws.
            if (size <= 0 || offset < 0 || offset > sourceBytes || size > sourceBytes - offset)
                throw new IOException("range");
            total += size;
            // Checked on every step so the running sum can never overflow a long.
            if (total > MAX_APK) throw new IOException("size");
        }
        // The ranges must add up exactly to the release size, e.g. base ranges of 60 and 30 plus a
        // 10-byte patch range for a 100-byte target.
        if (total != release.getLong("bytes")) throw new IOException("target_size");
    }

    /**
     * Returns "" until a check for this exact version has validated its startup manifest; begin
     * clears it at the start of each check.
     */
    public static String hotManifest(int version) {
        return checkedHotBase == version ? checkedHotManifest : "";
    }

    /**
     * Stores the context before claiming the worker, so a second call while a check runs only
     * refreshes the context and returns.
     */
    public static void begin(Context owner, String baseUrl) {
        context = owner.getApplicationContext();
        if (!worker.compareAndSet(false, true)) return;
        checkedHotBase = -1;
        checkedHotManifest = "";
        state("checking", "업데이트를 확인하고 있어요");
        new Thread(() -> {
            try {
                long version = version(installed());
                // The installed version code selects the manifest; a code outside the eight-digit
                // pattern fails in endpoint and ends as an error.
                JSONObject startup = getJson(baseUrl, "/startup/" + version + ".json");
                if (startup.getInt("protocol") != 1 || startup.getLong("baseVersionCode") != version)
                    throw new IOException("startup_base");
                JSONObject remote = startup.getJSONObject("apk");
                validateRelease(remote);
                JSONObject content = startup.optJSONObject("content");
                // The manifest is written before the version key, so a reader on another thread
                // that sees the new key through the volatile field also sees this content.
                checkedHotManifest = content == null ? "" : content.toString();
                checkedHotBase = version;
                // Already at or above the target version, so leftover downloads, payloads and
                // ready.apk are discarded.
                if (version(installed()) >= remote.getLong("versionCode")) {
                    clearOld();
                    state("current", "최신 버전이에요");
                    return;
                }
                // A saved job is resumed only if it targets the same release hash from the same
                // origin; otherwise its files are removed and planning starts over.
                String saved = prefs().getString("job", "");
                JSONObject current = null;
                if (!saved.isEmpty()) {
                    current = new JSONObject(saved);
                    if (!current.getJSONObject("release").getString("sha256").equals(remote.getString("sha256"))
                        || !current.getString("origin").equals(baseUrl)) { clearOld(); current = null; }
                }
                if (current != null) {
                    job = current;
                    // A ready.apk left from an earlier run is re-verified in full before it is
                    // offered again.
                    if (ready().isFile() && verifyApk(ready(), remote)) {
                        state("ready", "업데이트 준비가 끝났어요");
                        return;
                    }
                    long downloadId = current.optLong("downloadId", -1);
                    // Any status except failed, including already successful, counts as in
                    // progress; poll then sees the successful state and starts finish.
                    if (downloadId > 0) {
                        DownloadManager.Query query = new DownloadManager.Query()
                            .setFilterById(downloadId);
                        try (Cursor cursor = manager().query(query)) {
                            if (cursor != null && cursor.moveToFirst()
                                && cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                                != DownloadManager.STATUS_FAILED) {
                                state("downloading", "업데이트를 이어서 받고 있어요");
                                return;
                            }
                        }
                    }
                    // The saved job is unusable (no id, failed, or gone), so it is cleared before
                    // a fresh download is planned.
                    clearOld();
                }
                state("preparing", "필요한 업데이트를 확인하고 있어요");
                // Hashes the whole installed APK because plans are matched by exact base hash, not
                // by version.
                String baseSha = sha(new File(context.getApplicationInfo().sourceDir));
                JSONObject state = new JSONObject()
                    .put("origin", baseUrl).put("release", remote).put("baseSha256", baseSha);
                JSONObject plan = null;
                // A release whose patch failed before is fetched as a full APK.
                JSONArray plans = remote.getString("sha256").equals(prefs().getString("forceFullSha", ""))
                    ? new JSONArray() : remote.getJSONArray("plans");
                for (int index = 0; index < plans.length(); index++) {
                    JSONObject candidate = plans.getJSONObject(index);
                    if (baseSha.equals(candidate.getString("baseSha256"))) {
                        // Only the first plan whose base hash matches is fetched; if it fails
                        // validation the check throws and reports an error.
                        plan = getJson(baseUrl, candidate.getString("path"));
                        validatePlan(plan, remote, baseSha);
                        break;
                    }
                }
                state.put("payload", plan == null ? remote.getJSONObject("full") : plan.getJSONObject("payload"));
                if (plan != null) state.put("plan", plan);
                // Room for the target APK plus the payload plus 64 MiB margin, e.g. 300 MiB + 40
                // MiB + 64 MiB = 404 MiB.
                long required = remote.getLong("bytes") + state.getJSONObject("payload").getLong("bytes")
                    + 64 * 1024 * 1024L;
                if (new StatFs(context.getFilesDir().getAbsolutePath()).getAvailableBytes() < required) {
                    state("error", "저장 공간이 부족해요. 공간을 확보한 뒤 다시 시도해 주세요.");
                    return;
                }
                File partial = payload(state);
                // The download is written under a fixed hash-based name, so a stale file with that
                // name is removed first and failure to remove it aborts.
                if (partial.exists() && !partial.delete()) throw new IOException("old_payload");
                JSONObject payload = state.getJSONObject("payload");
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(
                    endpoint(baseUrl, payload.getString("path")).toString()));
                request.setTitle("게임 업데이트").setDescription("홈 화면에서도 다운로드가 계속됩니다. 완료되면 게임으로 돌아와 주세요.")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setAllowedOverMetered(true).setAllowedOverRoaming(false)
                    .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS,
                        partial.getName());
                state.put("downloadId", manager().enqueue(request));
                // commit writes synchronously and must succeed before job is published, so a later
                // begin can always find and resume this download.
                if (!prefs().edit().putString("job", state.toString()).commit())
                    throw new IOException("persist_job");
                job = state;
                // The total is the payload size from the manifest, so poll's done/total show patch
                // progress when a plan is used.
                state("downloading", "업데이트를 받고 있어요", 0, payload.getLong("bytes"));
            } catch (Exception ignored) { error(); }
            finally { worker.set(false); }
        }, "GameUpdateCheck").start();
    }

    /**
     * Cancels the saved download, deletes its payload and ready.apk, and removes the persisted
     * job; forceFullSha is left in place so a failed patch stays disabled.
     */
    private static void clearOld() throws Exception {
        String saved = prefs().getString("job", "");
        if (!saved.isEmpty()) {
            JSONObject value = new JSONObject(saved);
            long id = value.optLong("downloadId", -1);
            if (id > 0) manager().remove(id);
            // A saved job with an invalid payload hash makes payload throw, so clearOld throws
            // before removing ready.apk or the preference.
            File partial = payload(value);
            if (partial.exists()) partial.delete();
        }
        File readyFile = ready();
        if (readyFile.exists()) readyFile.delete();
        prefs().edit().remove("job").commit();
        job = null;
    }

    /**
     * Only does work while idle with a job in the downloading stage; in every other case the
     * cached status is returned unchanged.
     */
    public static String poll() {
        if (context == null || worker.get() || job == null
            || !status.contains("\"stage\":\"downloading\"")) return status;
        try (Cursor cursor = manager().query(new DownloadManager.Query()
            .setFilterById(job.getLong("downloadId")))) {
            if (cursor == null || !cursor.moveToFirst()) {
                state("error", "다운로드를 다시 시작해 주세요.");
                return status;
            }
            int downloadStatus = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            long done = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            long total = job.getJSONObject("payload").getLong("bytes");
            // finish sets the stage to verifying before starting its thread, so this call already
            // returns that stage.
            if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) finish();
            else if (downloadStatus == DownloadManager.STATUS_FAILED) {
                int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                // Insufficient space gets its own message; all other failure reasons share the
                // generic one.
                state("error", reason == DownloadManager.ERROR_INSUFFICIENT_SPACE
                    ? "저장 공간이 부족해요. 공간을 확보한 뒤 다시 시도해 주세요."
                    : "다운로드를 완료하지 못했어요. 다시 시도해 주세요.");
            } else state("downloading", downloadStatus == DownloadManager.STATUS_PAUSED
                ? "연결을 기다리고 있어요. 연결되면 이어서 받아요." : "업데이트를 받고 있어요", done, total);
        } catch (Exception ignored) { error(); }
        return status;
    }

    /**
     * Does nothing if another check or verify thread holds the worker flag; the stage stays
     * downloading and the next poll tries again.
     */
    private static void finish() {
        if (!worker.compareAndSet(false, true)) return;
        state("verifying", "업데이트를 안전하게 준비하고 있어요");
        new Thread(() -> {
            try {
                JSONObject state = job;
                File partial = payload(state);
                JSONObject expected = state.getJSONObject("payload");
                // The payload must match the manifest's size and hash before any byte of it is
                // used.
                if (partial.length() != expected.getLong("bytes")
                    || !sha(partial).equals(expected.getString("sha256")))
                    throw new IOException("payload_hash");
                File output = new File(folder(), "assembling.apk");
                if (state.has("plan")) {
                    File baseApk = new File(context.getApplicationInfo().sourceDir);
                    // The installed APK may have changed since planning, and the plan's offsets
                    // only fit the APK that was hashed then.
                    if (!sha(baseApk).equals(state.getString("baseSha256")))
                        throw new IOException("base_changed");
                    // Revalidated against the current base length before any range is read.
                    validatePlan(state.getJSONObject("plan"), state.getJSONObject("release"),
                        state.getString("baseSha256"));
                    JSONArray operations = state.getJSONObject("plan").getJSONArray("operations");
                    // Assemble the new APK from ranges of the installed APK and the downloaded patch.
                    try (RandomAccessFile baseFile = new RandomAccessFile(baseApk, "r");
                         RandomAccessFile patchFile = new RandomAccessFile(partial, "r");
                         FileOutputStream destination = new FileOutputStream(output)) {
                        byte[] buffer = new byte[256 * 1024];
                        for (int index = 0; index < operations.length(); index++) {
                            JSONObject operation = operations.getJSONObject(index);
                            RandomAccessFile source = operation.getString("source").equals("base")
                                ? baseFile : patchFile;
                            // Operations are applied in plan order into one output stream, sharing
                            // a single 256 KiB buffer.
                            PatchCopy.range(source, operation.getLong("offset"), operation.getLong("size"),
                                destination, buffer);
                        }
                        // Forces the assembled bytes to disk before the file is hashed and
                        // renamed.
                        destination.getFD().sync();
                    }
                } else {
                    try (InputStream input = new FileInputStream(partial);
                         FileOutputStream destination = new FileOutputStream(output)) {
                        byte[] buffer = new byte[256 * 1024];
                        int amount;
                        while ((amount = input.read(buffer)) != -1)
                            destination.write(buffer, 0, amount);
                        destination.getFD().sync();
                    }
                }
                // The output is checked against the release, not the payload, since a patch
                // payload differs from the target APK.
                if (!verifyApk(output, state.getJSONObject("release")))
                    throw new IOException("apk_verification");
                File readyFile = ready();
                if (readyFile.exists() && !readyFile.delete()) throw new IOException("replace");
                // Renamed within the same folder, so ready.apk only ever holds a verified file.
                if (!output.renameTo(readyFile)) throw new IOException("commit");
                state("ready", "업데이트 준비가 끝났어요");
            } catch (Exception ignored) {
                state("error", "업데이트 파일을 확인하지 못했어요. 다시 받아 주세요.");
                try {
                    // A failed patch job marks its release so the next begin downloads the full
                    // APK instead.
                    if (job != null && job.has("plan")) {
                        prefs().edit().putString("forceFullSha",
                            job.getJSONObject("release").getString("sha256")).commit();
                    }
                } catch (Exception ignoredAgain) {}
                // Clears the job and files so the next begin starts from scratch.
                try { clearOld(); } catch (Exception ignoredAgain) {}
            }
            finally { worker.set(false); }
        }, "GameUpdateVerify").start();
    }

    /**
     * Checks size and hash first, then the archive itself: same package, exactly the release
     * version code, newer than installed, exactly one signer on each side, identical signer bytes,
     * and a signer SHA-256 equal to the manifest's signerSha256.
     */
    private static boolean verifyApk(File file, JSONObject release) throws Exception {
        if (file.length() != release.getLong("bytes")
            || !sha(file).equals(release.getString("sha256"))) return false;
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        PackageInfo current = installed();
        if (archive == null || !context.getPackageName().equals(archive.packageName)
            || version(archive) != release.getLong("versionCode")
            || version(archive) <= version(current) || archive.signatures == null
            || current.signatures == null || archive.signatures.length != 1
            || current.signatures.length != 1) return false;
        Signature archiveSignature = archive.signatures[0];
        Signature currentSignature = current.signatures[0];
        if (!Arrays.equals(archiveSignature.toByteArray(), currentSignature.toByteArray())) return false;
        MessageDigest signer = MessageDigest.getInstance("SHA-256");
        String signerHash = hex(signer.digest(archiveSignature.toByteArray()));
        return signerHash.equals(release.getString("signerSha256"));
    }

    /**
     * Runs on the UI thread and acts only while the stage is ready; without install permission it
     * opens the settings screen and returns, so the caller must call again after the user grants
     * it.
     */
    public static void install(Activity activity) {
        activity.runOnUiThread(() -> {
            try {
                if (job == null || !status.contains("\"stage\":\"ready\"")) return;
                if (!activity.getPackageManager().canRequestPackageInstalls()) {
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
                    return;
                }
                // The APK is passed to the installer through a content URI under the package's
                // ".gameupdate" authority, with read permission granted on the intent.
                Uri uri = Uri.parse("content://" + activity.getPackageName()
                    + ".gameupdate/verified-update.apk");
                Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(install);
            } catch (Exception ignored) { state("error", "설치를 열지 못했어요. 다시 시도해 주세요."); }
        });
    }
}
