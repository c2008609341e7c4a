/*
 * Stand-in for the network route to the outside hosts the app names as constants (the Trackbook,
 * elevation, offline-maps, tile, WMS, Panoramio and track-file servers, see StandInServer), which
 * can't be reached here. Installed as the JVM's URLStreamHandlerFactory, it sends the app's http
 * and https requests for those hosts to the loopback stand-in server (127.0.0.1 only), as plain
 * HTTP with the asked host and scheme in the X-Forwarded-Host and X-Forwarded-Proto headers; every
 * other URL is left to the JDK's own handlers. Nothing in the app changes: the start launcher and
 * the test setup call install().
 */
package standin.server;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Locale;
import java.util.Set;

public final class HostMapping implements URLStreamHandlerFactory
{
    /**
     * Port of the running stand-in server. A system property, because the factory is set once per
     * JVM while Robolectric may load this class again in each of its sandboxes.
     */
    public static final String PORT_PROPERTY = "standin.server.port";

    static final String HEADER_HOST = "X-Forwarded-Host";
    static final String HEADER_PROTO = "X-Forwarded-Proto";

    private static final Set<String> HOSTS = StandInServer.getHosts();

    /**
     * Made before the factory is set, so they keep the JDK's handlers: a URL made in their context
     * with the same scheme inherits the handler.
     */
    private static final URL HTTP_CONTEXT = newUrl("http://127.0.0.1/");
    private static final URL HTTPS_CONTEXT = newUrl("https://127.0.0.1/");

    private static boolean sFactorySet = false;

    private HostMapping()
    {
    }

    /**
     * Starts the stand-in server and points the hosts at it; calling again changes nothing.
     */
    public static synchronized StandInServer install() throws IOException
    {
        StandInServer server = StandInServer.start();
        System.setProperty(PORT_PROPERTY, String.valueOf(server.getPort()));

        if (!sFactorySet)
        {
            try
            {
                URL.setURLStreamHandlerFactory(new HostMapping());
            }
            catch (Error alreadySet)
            {
                // Set by this class in another class loader of the same JVM; that one reads the
                // same port property.
            }
            sFactorySet = true;
        }
        return server;
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol)
    {
        if (protocol.equalsIgnoreCase("http"))
        {
            return new Handler(HTTP_CONTEXT, 80);
        }
        if (protocol.equalsIgnoreCase("https"))
        {
            return new Handler(HTTPS_CONTEXT, 443);
        }
        return null;
    }

    private static URL newUrl(String spec)
    {
        try
        {
            return new URL(spec);
        }
        catch (MalformedURLException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static final class Handler extends URLStreamHandler
    {
        private final URL mContext;
        private final int mDefaultPort;

        Handler(URL context, int defaultPort)
        {
            mContext = context;
            mDefaultPort = defaultPort;
        }

        @Override
        protected int getDefaultPort()
        {
            return mDefaultPort;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException
        {
            return openConnection(url, null);
        }

        @Override
        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException
        {
            String port = System.getProperty(PORT_PROPERTY);

            if (port != null && HOSTS.contains(url.getHost().toLowerCase(Locale.ROOT)))
            {
                URL target = new URL(HTTP_CONTEXT, "http://127.0.0.1:" + Integer.parseInt(port) + url.getFile());
                URLConnection connection = target.openConnection(Proxy.NO_PROXY);
                connection.setRequestProperty(HEADER_HOST, url.getHost());
                connection.setRequestProperty(HEADER_PROTO, url.getProtocol());
                return connection;
            }

            URL target = new URL(mContext, url.toExternalForm());
            return proxy != null ? target.openConnection(proxy) : target.openConnection();
        }
    }
}
