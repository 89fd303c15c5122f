package com.belronor.wxlib.utils.mapsdk.utils;

import static com.belronor.wxlib.utils.mapsdk.utils.dns.Dnsmasq.LOOPBACK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.belronor.wxlib.utils.mapsdk.utils.dns.Dnsmasq;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Dns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {
    /** Only the DNS server answers localhost with this address; the system gives 127.0.0.1. */
    private static final String SERVED = "127.0.0.2";

    private final List<String> fellBack = new ArrayList<>();
    private final Dns fallback = hostname -> {
        fellBack.add(hostname);
        return Collections.singletonList(InetAddress.getByAddress(hostname, new byte[] {10, 0, 0, 9}));
    };
    private Dnsmasq dnsmasq;

    @Before
    public void startDnsmasq() throws Exception {
        // localhost resolves to SERVED only through dnsmasq. alias.test is a CNAME of web.test
        // with TTL 2. gone.test is given no address.
        dnsmasq = new Dnsmasq("--local-ttl=2", "--address=/localhost/" + SERVED,
                "--address=/web.test/127.0.0.1", "--cname=alias.test,web.test,2", "--address=/gone.test/");
    }

    @After
    public void stopDnsmasq() {
        dnsmasq.close();
    }

    @Test
    public void loadsThroughItsOwnResolverKeepingPlusAndEncodedDelimiters() throws Exception {
        // The HTTP server listens on SERVED only, so the load succeeds only if localhost is
        // resolved by dnsmasq and not by the system.
        final HttpServer http = HttpServer.create(new InetSocketAddress(SERVED, 0), 0);
        http.createContext("/", exchange -> {
            final byte[] query = exchange.getRequestURI().getRawQuery().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, query.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(query);
            }
        });
        http.start();
        try {
            NetworkUtils.setDnsServer("127.0.0.1");
            // The handler echoes the raw query. The "+" must stay a plus, the space must go out as
            // %20, and %26 must not be decoded into a "&" delimiter.
            final String url = "http://localhost:" + http.getAddress().getPort() + "/q?sum=1+2&text=a b&op=%26";
            assertEquals("sum=1+2&text=a%20b&op=%26", NetworkUtils.loadResourceAsString(url, "test"));
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void cacheKeepsAnAnswer() throws Exception {
        final Map<String, List<InetAddress>> cache = new HashMap<>();
        // Nothing answers DNS on SERVED, so anything noServer returns must come from the cache the
        // two resolvers share.
        final NetworkUtils.DnsServer server = new NetworkUtils.DnsServer(LOOPBACK, fallback, cache);
        final NetworkUtils.DnsServer noServer =
                new NetworkUtils.DnsServer(InetAddress.getByName(SERVED), fallback, cache);

        // The alias is followed, and the answer kept under the name it points to.
        assertEquals("[web.test/127.0.0.1]", server.lookup("alias.test").toString());
        assertEquals("[web.test/127.0.0.1]", noServer.lookup("web.test").toString());
        assertEquals(Collections.emptyList(), fellBack);
    }

    @Test
    public void fallsBackWhenTheServerHasNoAnswerOrFails() throws Exception {
        final Map<String, List<InetAddress>> cache = new HashMap<>();
        final NetworkUtils.DnsServer server = new NetworkUtils.DnsServer(LOOPBACK, fallback, cache);
        assertEquals("[gone.test/10.0.0.9]", server.lookup("gone.test").toString());
        assertEquals("[gone.test/10.0.0.9]", server.lookup("gone.test").toString());
        // dnsmasq has no upstream and refuses other.test. A refusal falls back just as an empty
        // answer does.
        assertEquals("[other.test/10.0.0.9]", server.lookup("other.test").toString());
        // The fallback's answer is cached as well.
        assertEquals(List.of("gone.test", "other.test"), fellBack);

        // With neither fallback nor cache, a failing query surfaces as UnknownHostException that
        // carries the I/O error as suppressed.
        final NetworkUtils.DnsServer alone = new NetworkUtils.DnsServer(InetAddress.getByName(SERVED), null, null);
        final UnknownHostException ex = assertThrows(UnknownHostException.class, () -> alone.lookup("web.test"));
        assertTrue(ex.getSuppressed()[0] instanceof IOException);
    }
}
