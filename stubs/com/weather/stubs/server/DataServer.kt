// Stand-in for the weather data servers that cannot be reached here: the raster tile server
// (series info and PNG tiles), the vector feature API (product info and GeoJSON feature tiles) and
// the alert detail service; and the provisioning service (the SDK's licence check), which always
// refuses. One small HTTP + HTTPS server on loopback that computes each answer
// from the request, its clock and the data it is started with; it stores no responses.
package com.weather.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.datetime.Clock

/**
 * Serves, under any path prefix (so `"$httpUrl/v3/TileServer"` or `"$httpsUrl/v2/vector-api"` are
 * endpoints):
 * - `{endpoint}/series/productSet?productSet=&filter=<product>`: seriesInfo of the raster products;
 * - `{endpoint}/tile?product=&xyz=x:y:z&ts=..[&fts=..][&tilesize=512]`: a PNG tile;
 * - `{endpoint}/products/<key>/info[?meta=true]` and `{endpoint}/products/<key>/features?x=&y=&lod=&time=`;
 * - `/v3/alerts/detail?alertId=&language=`: the alert feature whose `detailKey` is alertId;
 * - `/api/v1/features?key=`: the licence check, always refused (400 with its error body).
 */
class DataServer private constructor(
    private val rasters: Map<String, RasterProduct>,
    private val features: Map<String, FeatureProduct>,
    private val clock: Clock,
) {
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private val http = HttpServer.create(InetSocketAddress(LOOPBACK, 0), 0)
    private val https = HttpsServer.create(InetSocketAddress(LOOPBACK, 0), 0)

    val port: Int get() = http.address.port
    val tlsPort: Int get() = https.address.port
    val httpUrl: String get() = "http://127.0.0.1:$port"
    val httpsUrl: String get() = "https://127.0.0.1:$tlsPort"

    init {
        https.httpsConfigurator = HttpsConfigurator(serverContext())
        for (server in listOf(http, https)) {
            server.createContext("/", ::handle)
            server.executor = executor
            server.start()
        }
    }

    fun stop() {
        http.stop(0)
        https.stop(0)
        executor.shutdown()
    }

    private class Reply(val status: Int, val type: String, val body: ByteArray)

    private fun handle(exchange: HttpExchange) {
        try {
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
                .associate { it.substringBefore('=').decoded() to it.substringAfter('=', "").decoded() }
            val reply = try {
                route(exchange.requestURI.path, query)
            } catch (e: RuntimeException) {
                text(400, e.toString())
            }
            exchange.responseHeaders.set("Content-Type", reply.type)
            exchange.sendResponseHeaders(reply.status, reply.body.size.toLong())
            exchange.responseBody.write(reply.body)
        } finally {
            exchange.close()
        }
    }

    private fun route(path: String, query: Map<String, String>): Reply {
        val now = clock.now().toEpochMilliseconds()
        PRODUCT_PATH.matchEntire(path)?.let { match ->
            val (prefix, key, action) = match.destructured
            val product = features[key] ?: return text(404, "unknown product $key")
            return if (action == "info") {
                val base = "//{subdomain}:$tlsPort$prefix/products/{productKey}"
                json(product.info(now, query["meta"] == "true", "$base/features?x={x}&y={y}&lod={lod}&time={time}&apiKey={apiKey}", "$base/details?apiKey={apiKey}"))
            } else {
                val (x, y, lod) = listOf("x", "y", "lod").map { query.getValue(it).toInt() }
                json(product.tile(now, x, y, lod - 1, query.getValue("time")))
            }
        }
        return when {
            path.endsWith("/series/productSet") -> json(seriesInfo(now, query["filter"]))
            path.endsWith("/tile") -> {
                val product = rasters[query["product"]] ?: return text(404, "unknown product")
                val (x, y, z) = query.getValue("xyz").split(':').map { it.toInt() }
                val ts = query.getValue("ts").toLong()
                val fts = query["fts"]?.toLong()
                if (!product.isFrame(now, ts, fts)) return text(404, "no frame ts=$ts fts=$fts")
                Reply(200, "image/png", product.tile(x, y, z, ts, fts, query["tilesize"]?.toInt() ?: 256))
            }
            path.endsWith("/alerts/detail") -> {
                val alertId = query.getValue("alertId")
                val language = query["language"].orEmpty().replace('_', '-')
                features.values.firstNotNullOfOrNull { it.alertDetail(alertId, language) }?.let(::json)
                    ?: text(404, "unknown alert $alertId")
            }
            path.endsWith("/api/v1/features") -> Reply(400, "application/json", "{\"error\":\"Invalid or Unauthorized API Key\"}".toByteArray())
            else -> text(404, "unknown path $path")
        }
    }

    private fun seriesInfo(now: Long, filter: String?): String {
        val products = if (filter == null) rasters.values else listOfNotNull(rasters[filter])
        return products.joinToString(",", "{\"seriesInfo\":{", "}}") { "\"${it.key}\":${it.seriesInfo(now)}" }
    }

    private fun json(body: Any) = Reply(200, "application/json", body.toString().toByteArray())

    private fun text(status: Int, body: String) = Reply(status, "text/plain", body.toByteArray())

    companion object {
        private val LOOPBACK = InetAddress.getByName("127.0.0.1")
        private val PRODUCT_PATH = Regex("(.*)/products/([^/]+)/(info|features)")
        private const val PASSWORD = "data-server"
        private const val KEY_STORE_PROPERTY = "dataServer.keyStore"

        /**
         * Starts the server on free loopback ports with the [rasters] products and, per feature
         * product key, the GeoJSON FeatureCollection text in [geoJson]. Also calls [trust].
         */
        fun start(
            rasters: List<RasterProduct> = emptyList(),
            geoJson: Map<String, String> = emptyMap(),
            clock: Clock = Clock.System,
        ): DataServer {
            trust()
            return DataServer(rasters.associateBy { it.key }, geoJson.mapValues { (key, text) -> FeatureProduct(key, text) }, clock)
        }

        /**
         * Points the JVM's trust store (`javax.net.ssl.trustStore`) at the server's self-signed
         * certificate, made once per JVM, and returns its path. It must run before the first
         * OkHttpClient or HTTPS connection of the JVM is made, which fixes the trust it reads.
         */
        @Synchronized
        fun trust(): String {
            val file = System.getProperty(KEY_STORE_PROPERTY)?.takeIf { File(it).isFile } ?: makeKeyStore()
            System.setProperty(KEY_STORE_PROPERTY, file)
            System.setProperty("javax.net.ssl.trustStore", file)
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            return file
        }

        /** Makes a key pair and its self-signed certificate for 127.0.0.1 with the JDK's keytool. */
        private fun makeKeyStore(): String {
            val file = File.createTempFile("data-server-", ".p12").apply { delete(); deleteOnExit() }
            val process = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "data-server",
                "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "30",
                "-storetype", "PKCS12", "-keystore", file.path, "-storepass", PASSWORD,
            ).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "keytool failed: $output" }
            return file.path
        }

        private fun serverContext(): SSLContext {
            val keys = KeyStore.getInstance("PKCS12")
            File(trust()).inputStream().use { keys.load(it, PASSWORD.toCharArray()) }
            val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            managers.init(keys, PASSWORD.toCharArray())
            return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        }

        private fun String.decoded() = URLDecoder.decode(this, Charsets.UTF_8)

        /**
         * `DataServer [KEY[:stepMinutes:frames[:forecast]] | KEY=file.geojson]...`: raster products
         * by key, feature products by key and GeoJSON file; prints the base URLs and trust store.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val (features, rasters) = args.partition { '=' in it }
            val server = start(
                rasters.map { arg ->
                    val parts = arg.split(':')
                    RasterProduct(parts[0], parts.getOrNull(1)?.toInt() ?: 5, parts.getOrNull(2)?.toInt() ?: 12, parts.getOrNull(3) == "forecast")
                },
                features.associate { it.substringBefore('=') to File(it.substringAfter('=')).readText() },
            )
            println("http: ${server.httpUrl}\nhttps: ${server.httpsUrl}\ntrust store: ${trust()} (password $PASSWORD, PKCS12)")
        }
    }
}
