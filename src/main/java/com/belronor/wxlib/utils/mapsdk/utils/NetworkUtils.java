/*
 * Sets up shared OkHttp access for the library: one lazily made builder with 20-second timeouts
 * and a DnsSelector, from which one client is built on demand and reused. Host lookups pass
 * through the DnsSelector to either system DNS or a DnsServer, which queries a chosen server
 * through Resolver, follows at most one CNAME, falls back to system DNS and stores its answers in
 * a process-wide map. loadResourceAsString fetches a URL as text and retries once on a socket
 * timeout. Builder and client access is synchronized on the class.
 */
package com.belronor.wxlib.utils.mapsdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.text.TextUtils;

import com.belronor.wxlib.utils.mapsdk.log.MLog;
import com.belronor.wxlib.utils.mapsdk.utils.dns.NetMode;
import com.belronor.wxlib.utils.mapsdk.utils.dns.Record;
import com.belronor.wxlib.utils.mapsdk.utils.dns.Resolver;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class NetworkUtils {
    /**
     * Maps hostnames to addresses and is shared by every DnsServer that setDnsServer builds.
     * Entries stay for the life of the process, so switching servers keeps earlier answers.
     */
    private static final Map<String, List<InetAddress>> DNS_CACHE= new HashMap<>();
    private static OkHttpClient.Builder OKHTTP_BUILDER;
    private static OkHttpClient OKHTTP_CLIENT;
    private static DnsSelector dnsSelector;

    public static synchronized OkHttpClient.Builder getOkHttpBuilder() {
        if (OKHTTP_BUILDER!=null) {
            return OKHTTP_BUILDER;
        }

        OKHTTP_BUILDER= new OkHttpClient.Builder()
                .connectTimeout(20000L, TimeUnit.MILLISECONDS)
                .readTimeout(20000L, TimeUnit.MILLISECONDS)
                .writeTimeout(20000L, TimeUnit.MILLISECONDS)
        ;

        // DNS Resolution
        dnsSelector= new DnsSelector();
        // dnsSelector must exist before this call, because setDnsServer skips the change when it
        // is null. The nested getOkHttpBuilder call returns at once, since OKHTTP_BUILDER is
        // already set and the lock is reentrant.
        setDnsServer("8.8.8.8");
        // The client keeps this selector, so later setDnsServer calls swap its delegate without a
        // rebuild.
        OKHTTP_BUILDER.dns(dnsSelector);

        OKHTTP_CLIENT= null;
        return OKHTTP_BUILDER;
    }

    /**
     * Builds the client once from the shared builder and then reuses it; changes made to the
     * builder afterwards do not reach it.
     */
    public static synchronized OkHttpClient getOkHttpClient() {
        if (OKHTTP_CLIENT == null) {
            OKHTTP_CLIENT = getOkHttpBuilder().build();
        }

        return OKHTTP_CLIENT;
    }


    public static synchronized void start(Context ctx) {

    }

    public static synchronized void stop(Context ctx) {

    }


    private static URL encodeIntoURL(String urlVal) throws MalformedURLException {
        URL url;

        // Space need to be properly encoded to %20. '+' is not a space.
        try {
            // OkHttp's parser quotes what is illegal in each part, so a space becomes %20, and
            // keeps text that is already percent-encoded as it is, so an encoded delimiter such as
            // %26 stays data and is not encoded twice.
            url= HttpUrl.get(urlVal).url();
        } catch (IllegalArgumentException ex) {
            // Turns OkHttp's IllegalArgumentException for an unparsable URL, such as one without
            // an http or https scheme, into a MalformedURLException.
            throw new MalformedURLException(ex.getMessage());
        }
        return url;
    }

    /**
     * Given a url String, return its content as String.
     */
    public static String loadResourceAsString(final String urlVal, final String exClassName) throws IOException {
        return loadResourceAsString(encodeIntoURL(urlVal), exClassName);
    }

    public static String loadResourceAsString(final URL url, final String exClassName) throws IOException {
        String errMsg= "";
        long startTime= System.currentTimeMillis();
        // Only a socket timeout is retried, once.
        for (int i=0; i < 2; i++) {
            // try-with-resources closes each attempt's response; the elapsed time in errMsg counts
            // from before the first attempt.
            try (Response resp= getOkHttpClient().newCall(
                    new Request.Builder().url(url).build()).execute())  {

                int respCd= resp.code();
                if (resp.isSuccessful() && resp.body() != null) {
                    String s = resp.body().string();
                    resp.body().close();

                    MLog.d.tagMsg("NetworkUtils", "loadAsString ", url, " dur=",
                            System.currentTimeMillis()-startTime, " len=", s.length());
                    return s;
                }
                // A non-success code or a null body is not retried: the code is recorded and the
                // break ends the loop.
                errMsg= String.format(Locale.US, "milli=%d, okHTTP response code %d on URL [%s]",
                         System.currentTimeMillis()-startTime, respCd, url);

            } catch (IOException ex) {
                errMsg= String.format(Locale.US, "milli=%d, okHTTP Error %s, on URL [%s]",
                                    System.currentTimeMillis()-startTime, ex.getMessage(), url.toString());

                // A timeout on the second pass also continues, but i then reaches 2, so the loop
                // ends and the error is thrown.
                if (ex instanceof SocketTimeoutException ) {
                    continue;
                }
            }
            break;
        }

        // For example, a timeout followed by a 404 throws an IOException that reports response
        // code 404, the last failure.
        MLog.e.tagMsg("NetworkUtils", "loadAsString ", errMsg);
        throw new IOException(errMsg);
    }



    /**
     * Returns true only when the active network reports cellular, Wi-Fi or Ethernet transport; any
     * other transport, null capabilities or an exception gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm!=null) {
            try {
                NetworkCapabilities nc=  cm.getNetworkCapabilities(cm.getActiveNetwork());
                if (nc!=null) {
                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        return true;
                    } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return true;
                    } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        return true;
                    }
                }
            } catch (Exception ex) {
                MLog.e.tagMsg(NetworkUtils.class.getSimpleName(), "error ", ex);
            }

            return false;
        } else {
            MLog.w.tagMsg(NetworkUtils.class.getSimpleName(), "Network offline ");
            return false;
        }
    }

    /**
     * A literal address is parsed without a lookup; if the text cannot be turned into an address,
     * the error is logged and the current DNS stays in place.
     */
    public static void setDnsServer(final String ipv4OrIpv6) {
        try {
            setDnsServer(InetAddress.getByName(ipv4OrIpv6));
        }
        catch (UnknownHostException ex) {
            MLog.e.tagMsg("DNS", ex);
        }
    }
    /**
     * A null address selects system DNS; any other address gets a DnsServer that uses system DNS
     * as its fallback and shares the cache.
     */
    public static void setDnsServer(final InetAddress dnsAddr) {

        // Ensures that the builder and dnsSelector exist before the delegate is changed.
        getOkHttpBuilder();
        if (dnsSelector!=null) {
            if (dnsAddr==null) {
                dnsSelector.setDns(Dns.SYSTEM);
            } else {
                dnsSelector.setDns(new DnsServer(dnsAddr, Dns.SYSTEM, DNS_CACHE));
            }
        }
    }

    /**
     * The Dns installed on the client: it forwards each lookup to the current delegate and then
     * filters the addresses by IP mode.
     */
    static class DnsSelector implements Dns {
        private int netModeBits= NetMode.IPAUTO.bit;
        private Dns dns= Dns.SYSTEM;

        @Override
        public List<InetAddress> lookup(final String hostname) throws UnknownHostException {
            final List<InetAddress> ipAddrs;
            ipAddrs= dns.lookup(hostname);

            // Filters the delegate's list in place and returns it: IPV4 mode drops IPv6 addresses,
            // IPV6 mode drops IPv4 ones, and any other value keeps them all.
            Iterator<InetAddress> it= ipAddrs.iterator();
            InetAddress addr;
            while (it.hasNext()) {
                addr= it.next();
                if (isEQ(netModeBits, NetMode.IPV4.bit)) {
                    if (addr instanceof Inet6Address) {
                        it.remove();
                    }
                } else if (isEQ(netModeBits, NetMode.IPV6.bit)) {
                    if (addr instanceof Inet4Address) {
                        it.remove();
                    }
                }
            }
            return ipAddrs;
        }

        public void setDns(Dns dns) {
            this.dns = dns;
        }

        /**
         * Tests equality of the whole value rather than a single bit, so a value that combines
         * bits matches neither mode.
         */
        private static boolean isEQ(int bitsA, int bitsB) {
            return bitsA==bitsB;
        }
    }

    public static class DnsServer implements Dns {
        private final InetAddress dnsServerAddr;
        private final Dns fallback;
        private final Map<String, List<InetAddress>> cacheLookup;
        private int netModeBits;

        public DnsServer(final InetAddress dnsServerAddr, final Dns fallback, final Map<String, List<InetAddress>> cacheLookup) {
            this.dnsServerAddr = dnsServerAddr;
            this.fallback = fallback;
            this.cacheLookup = cacheLookup;
        }

        @Override
        public List<InetAddress> lookup(final String hostname) throws UnknownHostException {
            return lookup(hostname, 0);
        }

        /**
         * Tries the cache first, then the server, then at most one CNAME hop, then the fallback;
         * hostDepth is 0 from the public lookup and 1 on the alias hop.
         */
        public List<InetAddress> lookup(final String hostname, final int hostDepth) throws UnknownHostException {
            List<InetAddress> ipAddrs;
            ipAddrs = getCached(hostname);
            if (ipAddrs!=null) {
                MLog.d.tagMsg("DNS", " cached ", hostname, " listSize=", ipAddrs.size());
                return ipAddrs;
            }

            final Resolver resolver = new Resolver(dnsServerAddr, netModeBits);
            AbstractCollection<Record> records;

            try {
                records = resolver.resolve(hostname);

                ipAddrs = new ArrayList<>(records.size()/2+1);
                InetAddress addr;
                String aliasName= null;
                for (final Record rec : records) {
                    switch (rec.typeEnum) {
                        case A:
                        case AAAA:
                            try {
                                addr= InetAddress.getByName(rec.value);
                                // The bytes are rewrapped with the queried name, so each address
                                // reports that name, which on the alias hop is the alias.
                                ipAddrs.add(InetAddress.getByAddress(hostname, addr.getAddress()));
                                MLog.d.tagMsg("DNS", "resolved ", hostname, " to ", addr.getHostAddress());
                            } catch (Exception ex) {
                                // skip records that do not parse as an address
                            }
                            break;
                        case CNAME:
                            // Only the first CNAME is kept.
                            if (aliasName==null) {
                                aliasName= rec.value;
                                if (aliasName!=null) {
                                    MLog.d.tagMsg("DNS", "alias of ", hostname, " is ", aliasName);
                                }
                            }
                            break;
                        default:
                            // ignoring
                            break;
                    }
                }

                // For example, if a.example answers only with CNAME b.example, then b.example is
                // looked up at depth 1; if that also yields only a CNAME, no further hop is made
                // and the fallback resolves b.example. This early return caches the result only
                // under the alias.
                if (ipAddrs.isEmpty() && hostDepth==0 && !hostname.equals(aliasName) && !TextUtils.isEmpty(aliasName)) {
                    return lookup(aliasName, hostDepth+1);
                }

                if (ipAddrs.isEmpty() && fallback!=null) {
                    MLog.e.tagMsg("DNS", "failed fallback to resolve ", hostname);
                    // The fallback's answer is cached below under this hostname.
                    ipAddrs = fallback.lookup(hostname);
                }
            } catch (IOException ioEx){

                if (fallback==null) {
                    MLog.e.tagMsg("DNS", ioEx.toString()+", DNS failed to resolve ", hostname);
                    UnknownHostException unknown = new UnknownHostException(hostname);
                    unknown.addSuppressed(ioEx);
                    throw unknown;
                } else {
                    MLog.e.tagMsg("DNS", ioEx.toString()+", DNS failed fallback to resolve ", hostname);
                    // Returned without caching, so the next lookup of this name queries the server
                    // again.
                    return fallback.lookup(hostname);
                }
            }

            return putCached(hostname, ipAddrs);
        }

        /**
         * Reads and writes lock on the map itself, because setDnsServer hands the same map to
         * every instance.
         */
        private List<InetAddress> getCached(final String hostname) {
            if (cacheLookup!=null) {
                synchronized (cacheLookup) {
                    return cacheLookup.get(hostname);
                }
            } else {
                return null;
            }
        }

        private List<InetAddress> putCached(String hostname, List<InetAddress> ipAddrs) {
            if (cacheLookup!=null) {
                synchronized (cacheLookup) {
                    cacheLookup.put(hostname, ipAddrs);
                }
            }
            return ipAddrs;
        }
    }
}
