/*
 * Checks that a socket factory built from a directory path trusts a server whose certificate is in
 * that directory's trust store. The test writes a password-less trust store holding one
 * self-signed certificate to a file in a temporary directory. It then starts a TLS server on
 * loopback that presents the same certificate with its key, and connects through the factory. If
 * the handshake succeeds, the store was found and read.
 */
package app.net.tls;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The trust store that the download engine's socket factory is built from, read from the key store directory.
 */
@RunWith(RobolectricTestRunner.class)
public class TlsKeyStoreManagerTest {

  /** A self-signed certificate for the test's server, and its key. */
  private static final String CERTIFICATE = "MIIBdzCCAR2gAwIBAgIUOsOjezftrJ36518xd7uYZUkzbzcwCgYIKoZIzj0EAwIw"
      + "EDEOMAwGA1UEAwwFdHJ1c3QwIBcNMjYxMjE4MDE1MzA1WhgPMjEyNjExMjQwMTUzMDVaMBAxDjAMBgNVBAMMBXRydXN0MFkwEwYHKoZIzj0C"
      + "AQYIKoZIzj0DAQcDQgAEUFkh+oHPVuVDxh5qsmCiIsA7hZxzSEg/inFsaHM3MUwsCniC4YW+PBm5d5q0GRzFmUAJrv3xsprR2WXAiVURpaNT"
      + "MFEwHQYDVR0OBBYEFF6ON/GX6K+YmVwRBStK3mQ/HrvHMB8GA1UdIwQYMBaAFF6ON/GX6K+YmVwRBStK3mQ/HrvHMA8GA1UdEwEB/wQFMAMB"
      + "Af8wCgYIKoZIzj0EAwIDSAAwRQIhAOVPyNA5CMnk2dYOtiha5FUteM3QA7c9+u+RshkIPDPoAiBMyYeBQxj5qMLeO23AbRIasYRYln/b1ySf"
      + "QZBtw0UW4Q==";
  private static final String KEY = "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQglI+iJVGgHZdykYpi1rkyFJa9EqK4OQsh4GqI"
      + "RmGCNkGhRANCAARQWSH6gc9W5UPGHmqyYKIiwDuFnHNISD+KcWxoczcxTCwKeILhhb48Gbl3mrQZHMWZQAmu/fGymtHZZcCJVRGl";

  /**
   * A directory named without a trailing separator: the trust store in it is read, so a server with its
   * certificate is trusted.
   */
  @Test
  public void trustStoreOfADirectoryWithoutTrailingSeparatorIsRead() throws Exception {
    // The same certificate goes into the client's trust store and the server's key entry, so
    // trusting it is enough for the handshake.
    Certificate certificate = CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(CERTIFICATE)));
    Path dir = Files.createTempDirectory("ks");
    KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
    trust.load(null, null);
    trust.setCertificateEntry("server", certificate);
    // The trust store has no password.
    System.setProperty("keystore.pkcs12.certProtectionAlgorithm", "NONE");
    // Together with the line above, this lets the store be written with a null password.
    System.setProperty("keystore.pkcs12.macAlgorithm", "NONE");
    // The file name "trust" is what the factory reads from the directory given below.
    try (OutputStream out = Files.newOutputStream(dir.resolve("trust"))) {
      trust.store(out, null);
    }

    KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
    keys.load(null, null);
    // Stores the private key with an empty password, under a chain holding only the certificate.
    keys.setKeyEntry("server", KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(KEY))),
        new char[0], new Certificate[]{certificate});
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    // This password must match the empty one used when the key entry was stored, or the key cannot
    // be read.
    keyManagers.init(keys, new char[0]);
    SSLContext server = SSLContext.getInstance("TLSv1.2");
    server.init(keyManagers.getKeyManagers(), null, null);
    InetAddress loopback = InetAddress.getLoopbackAddress();
    // Port 0 lets the system choose a free port, read back with getLocalPort. The backlog is 1
    // because only one client connects.
    try (SSLServerSocket listener = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0, 1, loopback)) {
      Thread accept = new Thread(() -> {
        // Blocks until the client connects, then completes the server side of the handshake.
        try (SSLSocket socket = (SSLSocket) listener.accept()) {
          socket.startHandshake();
        } catch (IOException e) {
          // the client's handshake fails the test
        }
      });
      accept.start();
      // The directory string from Path.toString has no trailing separator, which is the case under
      // test.
      try (SSLSocket socket = (SSLSocket) new TlsSocketFactory(dir.toString(), "com.solvarex").getSocketFactory()
          .createSocket(loopback, listener.getLocalPort())) {
        // Throws if the server's certificate is not trusted, and that exception fails the test.
        socket.startHandshake();
      }
      // Waits for the server thread to finish before the listener is closed.
      accept.join();
    }
  }
}
