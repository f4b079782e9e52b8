/*
 * Acts as an SSLSocketFactory that builds its own SSLContext for a protocol name fixed at class
 * load, then hands every cipher-suite query and socket request to that context's factory. The
 * constructor initializes the context with null key and trust managers, so JSSE falls back to its
 * default managers, plus a fresh SecureRandom. If construction fails, the stack trace goes to
 * stderr and the delegate stays null, so each later method call throws NullPointerException.
 */
package com.esri.arcgis.discovery.admin.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class AcceptAllSSLSocketFactory
  extends SSLSocketFactory
{
  private SSLSocketFactory socketFactory;
  private static final String protocolName;

  static
  {
    protocolName =
      decode("");
  }

  // XOR-decodes an obfuscated string literal
  private static String decode(String encoded)
  {
    // Uses the same position-mod-5 key cycle as the other helpers in this package, with its own
    // keys; the guard skips the loop for an empty string.
    char[] chars = encoded.toCharArray();
    int pos = 0;
    if (pos < chars.length)
    do {
      int key;
      switch (pos % 5)
      {
      case 0:
        key = 79;
        break;
      case 1:
        key = 84;
        break;
      case 2:
        key = 16;
        break;
      case 3:
        key = 107;
        break;
      default:
        key = 22;
      }
      chars[pos] = (char) (chars[pos] ^ key);
      pos++;
    } while (pos < chars.length);
    return new String(chars).intern();
  }

  public AcceptAllSSLSocketFactory()
  {
    try {
      // Throws NoSuchAlgorithmException, caught below, when no installed provider supports the
      // protocol name.
      SSLContext sslcontext = SSLContext.getInstance(protocolName);
      sslcontext.init(null, 
        null, 
        new SecureRandom());
      this.socketFactory = sslcontext.getSocketFactory();
    } catch (Exception ex) {
      ex.printStackTrace(System.err);
    }
  }

  public static SocketFactory getDefault() {
    // Each call builds a new factory and so a new SSLContext, since nothing is cached between
    // calls.
    return new AcceptAllSSLSocketFactory();
  }

  @Override
  public String[] getDefaultCipherSuites() {
    return this.socketFactory.getDefaultCipherSuites();
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return this.socketFactory.getSupportedCipherSuites();
  }

  @Override
  public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
    throws IOException
  {
    // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
    // socket also closes the wrapped one.
    return this.socketFactory.createSocket(socket, host, port, autoClose);
  }

  @Override
  public Socket createSocket(String host, int port)
    throws IOException, UnknownHostException {
    return this.socketFactory.createSocket(host, port);
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
    throws IOException, UnknownHostException
  {
    return this.socketFactory.createSocket(host, port, localAddress, localPort);
  }

  @Override
  public Socket createSocket(InetAddress address, int port)
    throws IOException {
    return this.socketFactory.createSocket(address, port);
  }

  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
    throws IOException
  {
    return this.socketFactory.createSocket(address, port, localAddress, localPort);
  }
}
