// Stand-in for the game's CDN (an HTTPS static file server on localhost); see README.md.
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the game's CDN: an HTTPS static file server on localhost over one folder. Each file
 * is served at its path, anything else is 404, and nothing redirects. Its certificate, for
 * localhost, is made with keytool on first use, and this JVM's HttpsURLConnection trusts it.
 */
public final class CdnServer implements AutoCloseable {
    private static final char[] PASSWORD = "cdn-stand-in".toCharArray();
    private static SSLContext tls;
    private final HttpsServer server;

    public CdnServer(File folder) throws Exception {
        Path root = folder.toPath().toAbsolutePath().normalize();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", exchange -> {
            Path file = root.resolve("." + exchange.getRequestURI().getPath()).normalize();
            boolean found = file.startsWith(root) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** https://localhost:port, to which the folder's paths are appended. */
    public String origin() { return "https://localhost:" + server.getAddress().getPort(); }

    @Override public void close() { server.stop(0); }

    private static synchronized SSLContext tls() throws Exception {
        if (tls != null) return tls;
        File store = File.createTempFile("cdn", ".p12");
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
            "-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass",
            new String(PASSWORD), "-alias", "cdn", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2").redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) throw new IOException("keytool");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(store)) { keys.load(input, PASSWORD); }
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("cdn", keys.getCertificate("cdn"));
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // From here on, every HttpsURLConnection made in this JVM without its own socket factory
        // trusts only this one self-signed certificate, not the JDK's default certificate
        // authorities, so it reaches this server but no public HTTPS host.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        return tls = context;
    }
}
