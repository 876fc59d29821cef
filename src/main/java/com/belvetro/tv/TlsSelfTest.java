/*
 * Proves a server SSLContext can complete a TLS 1.2 handshake over loopback: a daemon thread
 * accepts and answers one byte while the calling thread connects as client, sends 'S' and expects
 * 'T'. Both ends enable the same ECDHE_RSA suite filter, and verify throws on any handshake, data
 * or timeout failure.
 */
package com.belvetro.tv;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class TlsSelfTest {
  private TlsSelfTest() {
  }

  /**
   * Keeps suites under either the TLS_ or SSL_ naming prefix for ECDHE with RSA, in the given
   * order; returns an empty array when none match.
   */
  public static String[] rsaSuites(String[] supported) {
    ArrayList<String> enabled = new ArrayList<String>();
    for (String suite : supported) {
      if (suite.startsWith("TLS_ECDHE_RSA_WITH_")
          || suite.startsWith("SSL_ECDHE_RSA_WITH_")) {
        enabled.add(suite);
      }
    }
    return enabled.toArray(new String[0]);
  }

  public static void verify(SSLContext serverContext) throws Exception {
    final SSLServerSocket listener = (SSLServerSocket)
        serverContext.getServerSocketFactory().createServerSocket();
    listener.setEnabledProtocols(new String[]{"TLSv1.2"});
    listener.setEnabledCipherSuites(
        rsaSuites(listener.getSupportedCipherSuites()));
    listener.setSoTimeout(5000);
    // Port 0 takes a free ephemeral port, read back for the client; backlog 1 fits the single
    // connection, and the 5-second timeout bounds accept.
    listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 1);

    // A one-slot array lets the server callable hand its socket to the finally block, which closes
    // it to unblock a server stuck in a read.
    final SSLSocket[] accepted = new SSLSocket[1];
    FutureTask<Void> serverTask = new FutureTask<Void>(new Callable<Void>() {
      @Override public Void call() throws Exception {
        SSLSocket server = null;
        try {
          server = (SSLSocket) listener.accept();
          accepted[0] = server;
          server.setSoTimeout(5000);
          server.startHandshake();
          if (server.getInputStream().read() != 'S') {
            throw new IOException("本机加密连接自检数据无效");
          }
          server.getOutputStream().write('T');
          server.getOutputStream().flush();
        } finally {
          if (server != null) server.close();
        }
        return null;
      }
    });
    Thread serverThread = new Thread(serverTask, "screenshare-tls-self-test");
    serverThread.setDaemon(true);
    serverThread.start();

    SSLSocket client = null;
    try {
      // Loopback probe of the server context only; the client does not
      // authenticate the server certificate.
      SSLContext clientContext = SSLContext.getInstance("TLS");
      clientContext.init(null, new TrustManager[]{new X509TrustManager() {
        @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }
        @Override public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }
        @Override public X509Certificate[] getAcceptedIssuers() {
          return new X509Certificate[0];
        }
      }}, new SecureRandom());
      client = (SSLSocket) clientContext.getSocketFactory().createSocket();
      client.setEnabledProtocols(new String[]{"TLSv1.2"});
      client.setEnabledCipherSuites(
          rsaSuites(client.getSupportedCipherSuites()));
      client.connect(new InetSocketAddress("127.0.0.1",
          listener.getLocalPort()), 5000);
      client.setSoTimeout(5000);
      client.startHandshake();
      client.getOutputStream().write('S');
      client.getOutputStream().flush();
      if (client.getInputStream().read() != 'T') {
        throw new IOException("本机加密连接自检响应无效");
      }
      // Waits up to 5 seconds for the server side; its failure surfaces wrapped in
      // ExecutionException, and a hang gives TimeoutException.
      serverTask.get(5, TimeUnit.SECONDS);
    } finally {
      if (client != null) {
        try {
          client.close();
        } catch (Exception ignored) {
          // Ignore close failures.
        }
      }
      // Closing the listener and accepted socket before cancelling lets a blocked accept or read
      // return, so the bounded join can finish.
      listener.close();
      if (accepted[0] != null) {
        try {
          accepted[0].close();
        } catch (Exception ignored) {
        }
      }
      serverTask.cancel(true);
      serverThread.join(1000);
    }
  }
}
