/*
 * Installs itself as the JVM-wide default ProxySelector. Connections to one host and port skip any
 * proxy, while all other URIs and all failure reports go to the selector that was installed
 * before.
 */
package app.net;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

public class ProxyBypassSelector extends ProxySelector {
    private final ProxySelector delegate;
    private final int port;
    private final String host;
    private static final List<Proxy> noProxyList = Arrays.asList(Proxy.NO_PROXY);

    ProxyBypassSelector(ProxySelector delegate, String host, int port) {
        if (delegate == null) {
            // A null delegate or host fails at construction.
            throw new NullPointerException("delegate");
        } else {
            this.delegate = delegate;
            if (host == null) {
                throw new NullPointerException("host");
            } else {
                this.host = host;
                this.port = port;
            }
        }
    }

    public static void install(String host, int port) {
        // The current default must be read before it is replaced; calling install twice wraps the
        // first wrapper.
        ProxySelector defaultSelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxyBypassSelector(defaultSelector, host, port));
    }

    public void connectFailed(URI uri, SocketAddress address, IOException e) {
        this.delegate.connectFailed(uri, address, e);
    }

    public List<Proxy> select(URI uri) {
        return this.host.equals(uri.getHost()) && this.port == uri.getPort() ? noProxyList : this.delegate.select(uri);
    }
}
