/*
 * Provides the TLS setup the starter tests share. On first use the class runs the JDK's keytool to
 * make a localhost key pair in a temporary PKCS12 file and sets that file as the JVM-wide trust
 * store, so HTTPS clients in the same JVM accept the test servers. start serves a handler with
 * that key, answer builds handlers that only send a status, freePort finds a port with no server,
 * and settings writes both properties files and repoints Constants at them.
 */
package com.tordetro.starter;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.hc.core5.ssl.SSLContexts;

/** A localhost certificate, trusted through javax.net.ssl.trustStore, and HTTPS servers and settings files that use it. */
final class TestHttps
{
    static final String PASSWORD = "changeit";
    /**
     * Set when the class is first used, which is before any test server starts, so the trust-store
     * properties are already in place.
     */
    static final Path KEYSTORE = createKeystore();

    private static Path createKeystore()
    {
        try
        {
            // A new directory on each run, so keytool never finds an existing saws alias in the
            // file.
            Path keystore = Files.createTempDirectory("saws").resolve("saws.p12");
            // Uses the keytool of the running JDK, so nothing has to be on the PATH.
            String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
            // The SAN entry lets hostname checks accept the name localhost used in the test URLs.
            int exitCode = new ProcessBuilder(keytool, "-genkeypair", "-alias", "saws", "-keyalg", "RSA",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                    "-keystore", keystore.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .inheritIO().start().waitFor();
            // Throwing from the static initialiser makes the class unusable, so every test that
            // needs TestHttps fails.
            if (exitCode != 0)
            {
                throw new IllegalStateException("keytool exited with " + exitCode);
            }
            // The self-signed certificate is its own issuer, so the keystore also serves as the
            // trust store.
            System.setProperty("javax.net.ssl.trustStore", keystore.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
            return keystore;
        }
        catch (IOException | InterruptedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Starts an HTTPS server on a free localhost port with the handler on /webservice/isSawsup. */
    static HttpsServer start(HttpHandler handler) throws Exception
    {
        // Port 0 lets the system choose a free port, which callers read back with
        // getAddress().getPort().
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContexts.custom()
                .loadKeyMaterial(KEYSTORE.toFile(), PASSWORD.toCharArray(), PASSWORD.toCharArray()).build()));
        server.createContext("/webservice/isSawsup", handler);
        server.start();
        return server;
    }

    static HttpHandler answer(int status)
    {
        return exchange -> {
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        };
    }

    static int freePort() throws IOException
    {
        // The socket is closed before returning, so nothing is bound to the port the tests get.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    /** Writes both settings files into dir and points Constants at them. */
    static void settings(Path dir, boolean caSigned, String... configuration) throws IOException
    {
        // Each string becomes one line of the file, and the Constants paths change for the whole
        // JVM until the next call.
        Constants.CONFIG_FILE = Files.write(dir.resolve("configuration.properties"), List.of(configuration)).toString();
        Constants.SSL_CONFIG_FILE = Files.write(dir.resolve("ssl_config.properties"), List.of("is_ca_signed=" + caSigned,
                "keystore_file_path=" + KEYSTORE, "keystore_password=" + PASSWORD)).toString();
    }
}
