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
  public Socket createSocket(Socket socket, String s, int i, boolean flag)
    throws IOException
  {
    return this.socketFactory.createSocket(socket, s, i, flag);
  }

  @Override
  public Socket createSocket(String s, int i)
    throws IOException, UnknownHostException {
    return this.socketFactory.createSocket(s, i);
  }

  @Override
  public Socket createSocket(String s, int i, InetAddress iaddr, int i1)
    throws IOException, UnknownHostException
  {
    return this.socketFactory.createSocket(s, i, iaddr, i1);
  }

  @Override
  public Socket createSocket(InetAddress iaddr, int i)
    throws IOException {
    return this.socketFactory.createSocket(iaddr, i);
  }

  @Override
  public Socket createSocket(InetAddress iaddr, int i, InetAddress iaddr1, int i1)
    throws IOException
  {
    return this.socketFactory.createSocket(iaddr, i, iaddr1, i1);
  }
}
