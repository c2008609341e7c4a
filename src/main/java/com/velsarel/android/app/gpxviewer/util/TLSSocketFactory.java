package com.velsarel.android.app.gpxviewer.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSL socket factory that turns on TLS 1.1 and 1.2 on every socket it creates. Older Androids
 * support both but leave them disabled by default, so HTTPS servers that refuse TLS 1.0 would
 * fail there.
 */
public class TLSSocketFactory extends SSLSocketFactory
{
    private static final String[] TLS_PROTOCOLS = {"TLSv1.1", "TLSv1.2"};

    private final SSLSocketFactory mFactory;

    public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException
    {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, null, null);
        mFactory = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites()
    {
        return mFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites()
    {
        return mFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
    {
        return enableTLS(mFactory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException
    {
        return enableTLS(mFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
    {
        return enableTLS(mFactory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException
    {
        return enableTLS(mFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
    {
        return enableTLS(mFactory.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Adds TLS 1.1 and 1.2 to the protocols already enabled on the socket, keeping the others
     * (for example TLS 1.3 on newer systems). Protocols the socket does not support are skipped.
     */
    private Socket enableTLS(Socket socket)
    {
        if (socket instanceof SSLSocket)
        {
            SSLSocket sslSocket = (SSLSocket) socket;
            LinkedHashSet<String> protocols = new LinkedHashSet<>(Arrays.asList(sslSocket.getEnabledProtocols()));
            List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());

            for (String protocol : TLS_PROTOCOLS)
            {
                if (supported.contains(protocol))
                    protocols.add(protocol);
            }

            sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
        }

        return socket;
    }
}
