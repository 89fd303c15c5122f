package com.belronor.wxlib.utils.mapsdk.utils.dns;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Debian's dnsmasq serving the given records on a free loopback port, for the DNS tests. */
public final class Dnsmasq implements Closeable {
    public static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    public final int port;
    private final Process process;

    /**
     * Starts dnsmasq with options such as "--address=/name/ip", points {@link Resolver#port} at it
     * and waits until it answers.
     */
    public Dnsmasq(String... records) throws Exception {
        // The probe socket is closed before returning, so dnsmasq can bind the port.
        port = freeUdpPort();
        // --no-daemon keeps dnsmasq a child that destroy() can stop. The empty config and
        // --no-resolv/--no-hosts limit the answers to the records given. ready.test is the
        // readiness probe.
        final List<String> cmd = new ArrayList<>(Arrays.asList("/usr/sbin/dnsmasq", "--no-daemon",
                "--conf-file=/dev/null", "--pid-file=", "--port=" + port, "--listen-address=127.0.0.1",
                "--bind-interfaces", "--no-resolv", "--no-hosts", "--address=/ready.test/127.0.0.9"));
        cmd.addAll(Arrays.asList(records));
        process = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Resolver.port is static, so every Resolver made after this line queries this dnsmasq.
        Resolver.port = port;
        // Polls up to 101 times, 50 ms apart (about 5 s). It gives up early if the process has
        // exited, and stops the process before rethrowing.
        for (int i = 0; ; i++) {
            try {
                new Resolver(LOOPBACK, NetMode.IPV4.bit).resolve("ready.test");
                return;
            } catch (IOException ex) {
                if (i == 100 || !process.isAlive()) {
                    close();
                    throw ex;
                }
                Thread.sleep(50);
            }
        }
    }

    public static int freeUdpPort() throws IOException {
        try (DatagramSocket socket = new DatagramSocket(0, LOOPBACK)) {
            return socket.getLocalPort();
        }
    }

    @Override
    public void close() {
        process.destroy();
        try {
            // Waiting for exit keeps the process from outliving the test that started it. An
            // interrupt is re-flagged rather than swallowed.
            process.waitFor();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
