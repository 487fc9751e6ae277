/*
 * Builds the real artifacts tests need by running external tools. keytool makes PKCS12 keys, aapt
 * packages a manifest-only APK, and jarsigner signs it, all with one store password and the alias
 * "game". entry and signer reopen those stores to return the private key and the certificate's
 * SHA-256 hex. until is the shared poll loop that advances the download service between polls.
 */
package com.velranex.delivery;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.function.Supplier;

import org.json.JSONObject;

import stubs.DownloadService;

/** Small APKs, keys and CDN files made for a test, and a poll loop. */
final class Fixture {
    static final String PASSWORD = "fixture";

    private Fixture() {}

    static void run(String... command) throws Exception {
        // Merges stderr into stdout so one read collects everything. A non-zero exit throws with
        // the command and that output.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException(String.join(" ", command) + "\n" + output);
    }

    static File key(File folder, String name) throws Exception {
        File store = new File(folder, name + ".p12");
        run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
            "-storetype", "PKCS12", "-storepass", PASSWORD, "-alias", "game", "-keyalg", "RSA",
            "-keysize", "2048", "-dname", "CN=" + name, "-validity", "2");
        return store;
    }

    /** An APK of this package with the given version code, signed (v1) by the key. */
    static File apk(File folder, long versionCode, File key) throws Exception {
        // One folder per version code, so APKs of different versions never share a manifest file.
        File manifest = new File(folder, "manifest-" + versionCode + "/AndroidManifest.xml");
        write(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
            + " package=\"com.velranex.delivery\" android:versionCode=\"" + versionCode + "\"/>");
        // The name includes the key file, so version 2 signed by two different keys gives two
        // separate files.
        File apk = new File(folder, "game-" + versionCode + "-" + key.getName() + ".apk");
        run("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
            "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath());
        run(System.getProperty("java.home") + "/bin/jarsigner", "-keystore", key.getPath(),
            "-storepass", PASSWORD, apk.getPath(), "game");
        return apk;
    }

    static KeyStore.PrivateKeyEntry entry(File key) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(key.toPath())) { store.load(input, PASSWORD.toCharArray()); }
        return (KeyStore.PrivateKeyEntry)store.getEntry("game", new KeyStore.PasswordProtection(PASSWORD.toCharArray()));
    }

    /**
     * The signer id is the SHA-256 of the certificate's encoding in lowercase hex, the value tests
     * put in signerSha256.
     */
    static String signer(File key) throws Exception { return sha(entry(key).getCertificate().getEncoded()); }

    static String sha(byte[] value) throws Exception {
        StringBuilder output = new StringBuilder();
        // Masking turns each byte into 0 to 255, so byte -1 becomes 255 and prints as "ff"; every
        // byte gives exactly two digits.
        for (byte item : MessageDigest.getInstance("SHA-256").digest(value)) output.append(String.format("%02x", item & 0xff));
        return output.toString();
    }

    static String sha(File file) throws Exception { return sha(Files.readAllBytes(file.toPath())); }

    static File write(File file, String text) throws IOException { return write(file, text.getBytes(StandardCharsets.UTF_8)); }

    static File write(File file, byte[] data) throws IOException {
        // Creates missing parent folders first, so callers can write deep CDN paths in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    /** Polls, with the download service working between polls, until the stage is a final one. */
    static JSONObject until(Supplier<String> poll, Context context) throws Exception {
        // Up to 1000 polls 20 ms apart, about 20 seconds plus work time, before failing with
        // AssertionError.
        for (int attempt = 0; attempt < 1000; attempt++) {
            JSONObject status = new JSONObject(poll.get());
            // current, ready and error are the final stages; any other stage lets the download
            // service take another step.
            if (status.getString("stage").matches("current|ready|error")) return status;
            DownloadService.work(context);
            Thread.sleep(20);
        }
        throw new AssertionError("no final stage");
    }

    static void assertStage(String stage, JSONObject status) throws Exception {
        // The whole status is the failure message, so a wrong stage shows the other fields that
        // came with it.
        assertEquals(status.toString(), stage, status.getString("stage"));
    }
}
