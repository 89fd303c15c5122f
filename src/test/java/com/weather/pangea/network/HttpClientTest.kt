package com.weather.pangea.network

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Against a server on loopback. Robolectric hosts it: the coroutine machinery probes
 * android.os.Build, which fails outside the sandbox and breaks later Robolectric tests in the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class HttpClientTest {
    private lateinit var server: HttpServer
    private val executor = Executors.newCachedThreadPool()
    /**
     * Synchronized, because the handler appends on server threads while the test reads on its own.
     */
    private val arrivals: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * Counted down once /slow reaches the handler, so the test knows the only download slot is
     * taken.
     */
    private val slowStarted = CountDownLatch(1)
    private val releaseSlow = CountDownLatch(1)

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port, and backlog 0 uses the system default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.executor = executor
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            arrivals += path
            if (path == "/slow") {
                slowStarted.countDown()
                // The wait is bounded, so a test that never releases /slow cannot hang the server
                // thread for good.
                releaseSlow.await(10, TimeUnit.SECONDS)
            }
            val status = if (path == "/missing") 404 else 200
            val body = "body of $path".toByteArray()
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun stopServer() {
        // Release /slow first so a held handler does not keep the server from stopping.
        releaseSlow.countDown()
        server.stop(0)
        executor.shutdown()
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /**
     * One active download at a time, so later requests queue behind a busy one; the ordering tests
     * rely on this.
     */
    private fun client(priorityEnabled: Boolean = true) =
        createHttpClient(OkHttpClient(), HttpClientOptions(maxActiveDownloads = 1, priorityEnabled = priorityEnabled))

    @Test
    fun requestsGiveSuccessHttpFailureAndIoFailure() = runBlocking {
        val client = client()

        assertEquals(HttpSuccess("BODY OF /OK"), client.newRequest(url("/ok")).executeForString { it.uppercase() })
        val streamed = client.newRequest(url("/stream")).executeStreaming { String(it.readBytes()) }
        assertEquals(HttpSuccess("body of /stream"), streamed)

        val missing = client.newRequest(url("/missing")).executeForString { it }
        assertTrue(missing is HttpFailure && missing.statusCode == 404 && missing.isClientError)

        // The port is freed as soon as it is found, so nothing listens there and the connection
        // fails at the I/O level.
        val closedPort = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        val refused = client.newRequest("http://127.0.0.1:$closedPort/").executeForString { it }
        assertTrue(refused is HttpIoFailure)
    }

    private fun orderOfWaitingWork(priorityEnabled: Boolean): List<String> = runBlocking {
        val client = client(priorityEnabled)
        // UNDISPATCHED runs the request up to its first suspension before `async` returns, so
        // /slow is sent before anything else.
        val slow = async(start = CoroutineStart.UNDISPATCHED) { client.newRequest(url("/slow")).executeForString { it } }
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS))
        // The only worker is busy, so these wait in the dispatcher until the slow one ends.
        val waiting = listOf(Priority.LOW, Priority.NORMAL, Priority.HIGH).map { priority ->
            async(start = CoroutineStart.UNDISPATCHED) {
                // Each request is queued before the next coroutine starts, in the order LOW,
                // NORMAL, HIGH.
                client.newRequest(url("/${priority.name.lowercase()}")).executeForString(priority) { it }
            }
        }
        // Released only after all three are queued, so the dispatcher chooses among all of them.
        releaseSlow.countDown()
        (waiting + slow).awaitAll().forEach { assertTrue(it is HttpSuccess) }
        arrivals.toList()
    }

    @Test
    fun waitingWorkRunsByPriority() {
        // With priority, HIGH runs first even though it was queued last.
        assertEquals(listOf("/slow", "/high", "/normal", "/low"), orderOfWaitingWork(priorityEnabled = true))
    }

    @Test
    fun waitingWorkRunsInOrderWithoutPriority() {
        // Without priority, queued work runs in the order it was submitted.
        assertEquals(listOf("/slow", "/low", "/normal", "/high"), orderOfWaitingWork(priorityEnabled = false))
    }

    @Test
    fun failuresOfTheProcessorAreInvalidResponses() = runBlocking {
        // An exception from the processor becomes an HttpInvalidResponse that carries it.
        val invalid = client().newRequest(url("/ok")).executeForString { error("cannot parse $it") }
        assertTrue(invalid is HttpInvalidResponse && invalid.failure is IllegalStateException)
    }

    @Test
    fun aRequestThatThrowsFailsItsCallerAndTheWorkerGoesOn() = runBlocking {
        val client = client()
        // A URL without its scheme makes OkHttp throw before any call is made.
        val thrown = runCatching { withTimeout(10_000) { client.newRequest("127.0.0.1:${server.address.port}/ok").executeForString { it } } }
        assertTrue("$thrown", thrown.exceptionOrNull() is IllegalArgumentException)
        // This succeeds only if the thrown request gave back the single download slot; the timeout
        // turns a hang into a failure.
        assertEquals(HttpSuccess("body of /ok"), withTimeout(10_000) { client.newRequest(url("/ok")).executeForString { it } })
    }
}
