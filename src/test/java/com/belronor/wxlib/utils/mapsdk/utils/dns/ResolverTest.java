package com.belronor.wxlib.utils.mapsdk.utils.dns;

import static com.belronor.wxlib.utils.mapsdk.utils.dns.Dnsmasq.LOOPBACK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ResolverTest {
    private static Dnsmasq dnsmasq;

    @BeforeClass
    public static void startDnsmasq() throws Exception {
        // One dnsmasq serves the whole class. web.test has both A and AAAA, four.test has only A,
        // gone.test has no address, and the alias has its own TTL of 7.
        dnsmasq = new Dnsmasq("--local-ttl=60", "--address=/web.test/127.0.0.1",
                "--address=/web.test/::1", "--cname=alias.test,web.test,7", "--address=/gone.test/",
                "--address=/four.test/127.0.0.4");
    }

    @AfterClass
    public static void stopDnsmasq() {
        dnsmasq.close();
    }

    @Before
    public void pointAtDnsmasq() {
        // Other test classes' Dnsmasq instances also write the static Resolver.port, so it is set
        // again before each test.
        Resolver.port = dnsmasq.port;
    }

    @Test
    public void answersGiveAddressesAndAliasesWithTtl() throws Exception {
        // IPAUTO asks for both families, and the A record comes first. TTL 60 is the --local-ttl
        // value.
        assertEquals("[[A]\t127.0.0.1  TTL:60, [AAAA]\t0:0:0:0:0:0:0:1  TTL:60]",
                new Resolver(LOOPBACK, NetMode.IPAUTO.bit).resolve("web.test").toString());
        assertEquals("[[A]\t127.0.0.1  TTL:60]",
                new Resolver(LOOPBACK, NetMode.IPV4.bit).resolve("web.test").toString());
        assertEquals("[[AAAA]\t0:0:0:0:0:0:0:1  TTL:60]",
                new Resolver(LOOPBACK, NetMode.IPV6.bit).resolve("web.test").toString());
        // The server refuses the AAAA query of a name with IPv4 addresses only.
        assertEquals("[[A]\t127.0.0.4  TTL:60]",
                new Resolver(LOOPBACK, NetMode.IPAUTO.bit).resolve("four.test").toString());
        // Both queries answer with the alias; it is returned once.
        assertEquals("[[CNAME]\tweb.test  TTL:7]",
                new Resolver(LOOPBACK, NetMode.IPAUTO.bit).resolve("alias.test").toString());
    }

    @Test
    public void missingNameIsEmptyAndFailuresThrow() throws Exception {
        final Resolver resolver = new Resolver(LOOPBACK, NetMode.IPAUTO.bit);
        // A name the server holds with no address yields an empty list, not an exception.
        assertTrue(resolver.resolve("gone.test").isEmpty());
        // With no upstream server, dnsmasq refuses names it does not hold.
        assertThrows(IOException.class, () -> resolver.resolve("other.test"));
        // A name with an empty label also fails with IOException.
        assertThrows(IOException.class, () -> resolver.resolve("web..test"));
        final Resolver noServer = new Resolver(InetAddress.getByName("127.0.0.2"), NetMode.IPAUTO.bit);
        assertThrows(IOException.class, () -> noServer.resolve("web.test"));
    }
}
