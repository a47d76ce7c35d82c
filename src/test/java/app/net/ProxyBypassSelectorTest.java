/*
 * Checks that ProxyBypassSelector.install wraps the current default ProxySelector. Only a URI
 * matching both the given host and the given port goes direct, and every other URI gets the
 * previous selector's answer. A fake default that always returns one HTTP proxy is installed
 * first, and the finally block restores the original because the default is JVM-wide.
 */
package app.net;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

public class ProxyBypassSelectorTest {

    @Test
    public void onlyTheGivenHostAndPortGoDirect() {
        ProxySelector previous = ProxySelector.getDefault();
        List<Proxy> viaProxy = List.of(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("proxy", 3128)));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return viaProxy;
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        try {
            ProxyBypassSelector.install("cdn.example", 8080);
            ProxySelector selector = ProxySelector.getDefault();
            // Host and port both match, so the answer is a direct connection.
            assertEquals(List.of(Proxy.NO_PROXY), selector.select(URI.create("http://cdn.example:8080/a.ts")));
            // Same host on another port still goes through the proxy.
            assertEquals(viaProxy, selector.select(URI.create("http://cdn.example:8081/a.ts")));
            // A URI with no port does not count as port 8080.
            assertEquals(viaProxy, selector.select(URI.create("http://cdn.example/a.ts")));
            assertEquals(viaProxy, selector.select(URI.create("http://other.example:8080/a.ts")));
        } finally {
            ProxySelector.setDefault(previous);
        }
    }
}
