package app.net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Dns;

/**
 * Resolves through system DNS and always adds one fixed address at the end (the system property
 * app.net.fallbackAddress, 203.0.113.92 unless set).
 */
public class StaticFallbackDns implements Dns {

    @Override
    public List<InetAddress> lookup(String hostname) {
        List<InetAddress> nslist = new ArrayList<>();

        // query system dns
        List<InetAddress> systemQuery;
        try {
            systemQuery = Dns.SYSTEM.lookup(hostname);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            // A failed system lookup still returns the fixed address, so the connection is
            // attempted.
            systemQuery = null;
        }
        if (systemQuery != null && systemQuery.size() > 0) {
            nslist.addAll(systemQuery);
        }

        // always append the fixed fallback address
        try {
            // A numeric literal is parsed directly without a DNS query; the property overrides it.
            nslist.add(InetAddress.getByName(System.getProperty("app.net.fallbackAddress", "203.0.113.92")));
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return nslist;
    }
}
