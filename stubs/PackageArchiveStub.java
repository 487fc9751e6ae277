// Stand-in for the signature part of Android's APK parser, which Robolectric lacks; see README.md.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.CodeSigner;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Stand-in for the signature part of Android's APK parser. Robolectric parses an APK's package and
 * version but no signatures; with GET_SIGNATURES this reads the APK's v1 (JAR) signature with the
 * JDK, which checks every entry against it, and answers its one signer's certificate. install()
 * makes an APK file the installed app, as the host would have installed it.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class PackageArchiveStub extends ShadowApplicationPackageManager {
    @Implementation @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        // Robolectric's parser keeps what it read of a path, and GameDelivery rewrites its
        // assembling.apk in place, so each call parses a copy under a new name.
        PackageInfo info;
        try {
            File copy = File.createTempFile("archive", ".apk");
            try {
                Files.copy(Paths.get(path), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                info = super.getPackageArchiveInfo(copy.getPath(), flags & ~PackageManager.GET_SIGNATURES);
            } finally {
                copy.delete();
            }
        } catch (IOException e) {
            return null;
        }
        // Only the v1 (JAR) signature is read, so an APK signed only with the v2 or v3 scheme gets
        // null signatures here, whereas Android's parser reads those schemes too.
        if (info != null && (flags & PackageManager.GET_SIGNATURES) != 0) info.signatures = signers(path);
        return info;
    }

    /** The certificates of the one signer that signed every entry, or null. */
    private static Signature[] signers(String path) {
        try (JarFile jar = new JarFile(new File(path), true)) {
            CodeSigner[] signers = null;
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // An entry's signers are known only once it was read whole, and a tampered one throws.
                try (InputStream input = jar.getInputStream(entry)) { while (input.read(buffer) != -1) {} }
                CodeSigner[] found = entry.getCodeSigners();
                if (found == null || (signers != null && !Arrays.equals(found, signers))) return null;
                signers = found;
            }
            // An APK with several signers gets null here, whereas Android answers one Signature
            // per signer.
            if (signers == null || signers.length != 1) return null;
            return new Signature[] {new Signature(signers[0].getSignerCertPath().getCertificates().get(0).getEncoded())};
        } catch (IOException | GeneralSecurityException | SecurityException e) {
            return null;
        }
    }

    /** Makes the APK file the installed app: its source, version code and signer. */
    public static void install(Context context, File apk) {
        PackageManager manager = context.getPackageManager();
        PackageInfo archive = manager.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        PackageInfo installed = shadowOf(manager).getInternalMutablePackageInfo(context.getPackageName());
        installed.setLongVersionCode(archive.getLongVersionCode());
        installed.signatures = archive.signatures;
        installed.applicationInfo.sourceDir = apk.getAbsolutePath();
        context.getApplicationInfo().sourceDir = apk.getAbsolutePath();
    }
}
