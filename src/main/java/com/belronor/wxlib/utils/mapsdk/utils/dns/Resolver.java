package com.belronor.wxlib.utils.mapsdk.utils.dns;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;

/**
 * A small DNS client (RFC 1035): asks one DNS server over UDP for the A and AAAA records of a name,
 * and returns the A, AAAA and CNAME records of its answers.
 */
public class Resolver {

    /** The UDP port that DNS servers are asked on; a setting, so that a server on another port can be used. */
    public static volatile int port = 53;

    /**
     * Applies to each query, so a lookup of both families can wait up to 10 s.
     */
    private static final int TIMEOUT_MILLIS = 5000;
    /** The largest UDP answer without EDNS (RFC 1035 §4.2.1). */
    private static final int MAX_UDP_SIZE = 512;
    /**
     * NXDOMAIN: the name does not exist, which gives an empty answer, not a failure.
     */
    private static final int RCODE_NAME_ERROR = 3;
    /**
     * Each query draws a fresh 16-bit id that its answer must echo.
     */
    private static final Random ID_RANDOM = new Random();

    private final InetAddress mDnsServer;
    private final int mNetModeBits;

    /**
     * @param netModeBits a {@link NetMode} bit: IPV4 asks for A records only, IPV6 for AAAA only,
     *                    any other value for both
     */
    public Resolver(InetAddress dnsServer, int netModeBits) {
        mDnsServer = dnsServer;
        mNetModeBits = netModeBits;
    }

    /**
     * The records of the answers, in order and each once; empty when the name does not exist.
     *
     * @throws IOException when no query got an answer: the server did not answer, answered with an
     *                     error, or its answer did not parse
     */
    public AbstractCollection<Record> resolve(String hostname) throws IOException {
        final LinkedHashSet<Record> records = new LinkedHashSet<>();
        final long timestamp = System.currentTimeMillis();
        IOException failure = null;
        boolean answered = false;
        final List<DnsRecordType> types = new ArrayList<>();
        // Any value other than IPV6's bit, IPAUTO included, asks for A records.
        if (mNetModeBits != NetMode.IPV6.bit) {
            types.add(DnsRecordType.A);
        }
        if (mNetModeBits != NetMode.IPV4.bit) {
            types.add(DnsRecordType.AAAA);
        }
        for (DnsRecordType type : types) {
            try {
                query(hostname, type, timestamp, records);
                // A name error answer also counts, so a missing name returns empty rather than
                // throwing.
                answered = true;
            } catch (IOException ex) {
                // A server may refuse one address family and answer the other.
                failure = ex;
            }
        }
        if (!answered) {
            // types is never empty, so failure is set whenever no query answered.
            throw failure;
        }
        return records;
    }

    private void query(String hostname, DnsRecordType type, long timestamp,
                       LinkedHashSet<Record> records) throws IOException {
        // The bound 0x10000 gives ids 0 to 65535, the full 16-bit header field.
        final int id = ID_RANDOM.nextInt(0x10000);
        final byte[] query = buildQuery(id, hostname, type.code);
        // An answer over 512 bytes is cut to the buffer; parseAnswer then refuses it by its TC
        // bit.
        final DatagramPacket answer = new DatagramPacket(new byte[MAX_UDP_SIZE], MAX_UDP_SIZE);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT_MILLIS);
            // A connected socket only receives datagrams from the DNS server.
            socket.connect(mDnsServer, port);
            socket.send(new DatagramPacket(query, query.length));
            // A silent server makes receive throw SocketTimeoutException, an IOException, after 5
            // s.
            socket.receive(answer);
        }
        // Parsed after the socket closes; only the received length is read.
        try {
            parseAnswer(ByteBuffer.wrap(answer.getData(), 0, answer.getLength()), id, timestamp,
                    records);
        } catch (BufferUnderflowException | IndexOutOfBoundsException | IllegalArgumentException ex) {
            // Buffer errors from a short or garbled answer become IOException, so resolve can
            // still try the other family.
            throw new IOException("Malformed DNS answer for " + hostname, ex);
        }
    }

    private static byte[] buildQuery(int id, String hostname, int typeCode) throws IOException {
        // A name too long for 512 bytes overflows with BufferOverflowException, not IOException.
        final ByteBuffer buf = ByteBuffer.allocate(MAX_UDP_SIZE);
        // Header: id, flags with only RD (recursion desired) set, one question, no records.
        buf.putShort((short) id).putShort((short) 0x0100).putShort((short) 1)
                .putShort((short) 0).putShort((short) 0).putShort((short) 0);
        // split drops trailing empty strings, so "a.b." is accepted; "", ".a" and "a..b" give an
        // empty label and fail.
        for (String label : hostname.split("\\.")) {
            // Characters outside ASCII are sent as '?', so names must already be in ASCII form.
            final byte[] bytes = label.getBytes(StandardCharsets.US_ASCII);
            // 63 is the longest label a length byte can give without its top bits marking a
            // pointer.
            if (bytes.length == 0 || bytes.length > 63) {
                throw new IOException("Not a host name: " + hostname);
            }
            buf.put((byte) bytes.length).put(bytes);
        }
        // The zero byte ends the name.
        buf.put((byte) 0).putShort((short) typeCode).putShort((short) 1); // class IN
        // Copies only the bytes written: for "example.com", 12 header + 13 name + 4 = 29 bytes.
        final byte[] query = new byte[buf.position()];
        buf.flip();
        buf.get(query);
        return query;
    }

    private static void parseAnswer(ByteBuffer buf, int id, long timestamp,
                                    LinkedHashSet<Record> records) throws IOException {
        // Masked to compare as unsigned, since id runs from 0 to 65535.
        if ((buf.getShort() & 0xffff) != id) {
            throw new IOException("DNS answer to another query");
        }
        final int flags = buf.getShort() & 0xffff;
        // 0x0200 is the TC bit: a cut answer is refused rather than read in part.
        if ((flags & 0x0200) != 0) {
            throw new IOException("DNS answer truncated");
        }
        // The low four bits of the flags are the RCODE.
        final int rcode = flags & 0x000f;
        if (rcode == RCODE_NAME_ERROR) {
            // Leaves records unchanged, and resolve counts the query as answered.
            return;
        } else if (rcode != 0) {
            throw new IOException("DNS server answered with error code " + rcode);
        }
        final int questions = buf.getShort() & 0xffff;
        final int answers = buf.getShort() & 0xffff;
        // Skips the authority and additional counts; the header is 12 bytes.
        buf.position(12);
        for (int i = 0; i < questions; i++) {
            readName(buf);
            // A question has no TTL or data, only 4 bytes after its name.
            buf.position(buf.position() + 4); // type and class
        }
        for (int i = 0; i < answers; i++) {
            readName(buf);
            final int typeCode = buf.getShort() & 0xffff;
            buf.getShort(); // class
            // A TTL with the top bit set counts as 0 (RFC 2181 §8).
            final int ttl = Math.max(buf.getInt(), 0);
            // end marks where this record's data stops, so every type, read or skipped, lands on
            // the next record.
            final int end = (buf.getShort() & 0xffff) + buf.position();
            final String value;
            switch (DnsRecordType.getFor(typeCode)) {
                case A:
                case AAAA:
                    // Takes the whole RDATA, 4 bytes for A and 16 for AAAA; any other length makes
                    // getByAddress throw UnknownHostException.
                    final byte[] addr = new byte[end - buf.position()];
                    buf.get(addr);
                    value = InetAddress.getByAddress(addr).getHostAddress();
                    break;
                case CNAME:
                    // The CNAME may use pointers; position(end) below still moves to the record's
                    // end.
                    value = readName(buf);
                    break;
                default:
                    value = null;
                    break;
            }
            // Types other than A, AAAA and CNAME are skipped.
            if (value != null) {
                records.add(new Record(value, typeCode, ttl, timestamp));
            }
            buf.position(end);
        }
    }

    /**
     * Reads a domain name, following compression pointers (RFC 1035 §4.1.4), and leaves the buffer
     * after the name.
     */
    private static String readName(ByteBuffer buf) throws IOException {
        final StringBuilder name = new StringBuilder();
        int pos = buf.position();
        int end = -1;
        int len;
        while ((len = buf.get(pos) & 0xff) != 0) {
            // The top two bits set mark a 2-byte pointer; its low 14 bits give the offset from the
            // message start, e.g. 0xC00C points to 12.
            if ((len & 0xc0) == 0xc0) {
                final int target = (len & 0x3f) << 8 | buf.get(pos + 1) & 0xff;
                // A pointer refers to an earlier name, so that the names cannot loop.
                if (target >= pos) {
                    throw new IOException("Bad name pointer in DNS answer");
                }
                if (end < 0) {
                    // The name ends after the first pointer; later jumps must not move this.
                    end = pos + 2;
                }
                pos = target;
                continue;
            }
            if (name.length() > 0) {
                name.append('.');
            }
            // Each label byte becomes one char, taken as Latin-1; reading past the buffer throws
            // IndexOutOfBoundsException.
            for (int i = 1; i <= len; i++) {
                name.append((char) (buf.get(pos + i) & 0xff));
            }
            // Skips the length byte and the label.
            pos += len + 1;
        }
        // Without a pointer the name ends after its zero byte.
        buf.position(end < 0 ? pos + 1 : end);
        return name.toString();
    }
}
