package com.weather.pangea.source

import com.weather.pangea.core.Activatable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.PangeaLogConfig
import com.weather.pangea.core.Severity
import com.weather.pangea.core.TriggerableEventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.core.coroutines.ActivatableRunner
import com.weather.pangea.network.HttpFailure
import com.weather.pangea.network.HttpInvalidResponse
import com.weather.pangea.network.HttpIoFailure
import com.weather.pangea.network.HttpResult
import com.weather.pangea.network.HttpSuccess
import com.weather.pangea.time.TimeSpan
import com.weather.pangea.time.currentTime
import com.weather.pangea.time.difference
import com.weather.pangea.time.timeSpanFrom
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant

/**
 * A utility that automates the execution of a repeating HTTP request that provides the origin
 * data for a layer.
 *
 * @property id Unique string identifier for the polling request.
 * @property errorMessage Describes what kind of data will be fetched from the polling request.
 * @param pollingRate Base time between polls.
 * @param scope Coroutine scope to run the polling request from.
 * @property failedSource Event source that fires on this poller's failure.
 * @property request Called to determine the value to be passed to the process property for the last loaded content.
 * @property process Called to load the result returned by the request property; returns false when it rejects it.
 * @param runner Used to manage activation and disposal.
 * @property isPolling Whether the poller is actively polling.
 * @property pollCount Number of times this poller has successfully executed.
 * @property lastUpdate The time this object was last updated, whether that was a success, failure, or cached response.
 * @property lastPolled The time this object last had a successful poll.
 */
public class HttpPoller<T>(
    internal val id: String,
    internal val errorMessage: String,
    pollingRate: TimeSpan,
    private val scope: CoroutineScope,
    internal val failedSource: TriggerableEventSource<Throwable>,
    internal val request: suspend () -> HttpResult<T>,
    internal val process: (T) -> Boolean,
    private val runner: ActivatableRunner = ActivatableRunner(false)
) : Activatable by runner {

    private val pollingRateSource: TriggerableEventSource<TimeSpan> = createEventSource()

    /** Base time between polls. */
    public var pollingRate: TimeSpan by event(pollingRateSource, pollingRate)
        private set

    public var isPolling: Boolean = false
        private set

    private var pollingJob: Job? = null

    /* Time of last update. */
    internal var lastUpdate: Instant = Instant.DISTANT_PAST

    /* Time of last successful poll. */
    public var lastPolled: Instant = Instant.DISTANT_PAST

    /** The number of successful polls this poller has performed. */
    public var pollCount: Int = 0
        private set

    internal val pollingSource: TriggerableEventSource<Unit> = createEventSource()
    private val polledSource: TriggerableEventSource<Unit> = createEventSource()
    private val becameStaleSource: TriggerableEventSource<Unit> = createEventSource()

    internal val becameStale: EventSource<Unit> get() = becameStaleSource
    private var _isStale = true

    private var _isLoading = false
    private var activePoll: Deferred<*>? = null

    /** Request content. */
    internal suspend fun doPoll(): Any? {
        // A poll that is still running is shared rather than repeated, so overlapping callers all
        // receive its result and the pollingSource, counters and failure events fire once.
        activePoll?.let {
            if (it.isActive) {
                pangeaLogVerbose { "Polling request is activate: connecting to it" }
                return it.await()
            }
        }

        _isLoading = true
        return coroutineScope {
            val poll = async {
                pollingSource.trigger(Unit)
                try {
                    // HTTP and I/O failures come back as values: they fail the poll like a thrown
                    // error, and a result that process rejects counts as no successful poll.
                    val result = when (val response = request()) {
                        is HttpSuccess -> process(response.result)
                        is HttpFailure -> throw response.toException(errorMessage)
                        is HttpIoFailure -> throw response.failure
                        is HttpInvalidResponse -> throw response.failure
                    }
                    completeLoad(result)
                    result
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    completeLoad(false)
                    // A failed poll still updates lastUpdate, so the loop waits a full delay
                    // before retrying instead of spinning on errors.
                    failedSource.trigger(Exception(errorMessage, e))
                    null
                }
            }
            activePoll = poll
            poll.await()
        }
    }

    private fun setStale(isStale: Boolean) {
        // The event fires only on the transition from fresh to stale, not on every check while
        // already stale. The initial state is stale, so the first check after startup never fires
        // it.
        val becameStaleNow = isStale && !_isStale
        _isStale = isStale
        if (becameStaleNow) becameStaleSource.trigger(Unit)
    }

    /**
     * Start Polling This does not affect [activate] or [deactivate].
     */
    public fun start() {
        // Repeated calls are ignored, so only one polling loop runs per poller until stop is
        // called.
        if (isPolling) return
        isPolling = true

        pollingJob = scope.launch {
            // The loop body runs only while the runner is active, so deactivation suspends polling
            // even though isPolling stays true.
            runner.runOnceWhileActive {
                pangeaLogDebug { "Polling loop for $id started" }
                try {
                    while (true) {
                        checkIfStale()
                        // The wait is measured from the last update of any kind. With a 60 s rate
                        // and an update 45 s ago, the loop delays 15 s; a negative value polls at
                        // once.
                        val timeUntilNextPollMs = pollingDelayMillis() - timeSpanFrom(lastUpdate, currentTime).inWholeMilliseconds
                        pangeaLogVerbose { "Delaying for ${timeUntilNextPollMs.coerceAtLeast(0L).milliseconds}" }
                        if (timeUntilNextPollMs > 0) {
                            delay(timeUntilNextPollMs)
                        }
                        pangeaLogVerbose { "Poll delay complete" }

                        doPoll()
                    }
                } catch (e: CancellationException) {
                    pangeaLogDebug { "Polling loop for $id canceled" }
                    throw e
                }
            }
        }
    }

    /**
     * Save fetched [contents] from the poll request.
     */
    internal fun completeLoad(contents: Boolean) {
        _isLoading = false
        val pollTime = currentTime
        lastUpdate = pollTime
        if (contents) {
            pollCount += 1
            // lastPolled advances only on success, so failures keep the poller heading toward, or
            // remaining in, the stale state.
            lastPolled = lastUpdate
            polledSource.trigger(Unit)
        }
    }

    public fun stop() {
        isPolling = false
        pollingJob?.cancel()
        pollingJob = null
    }

    internal fun checkIfStale() {
        // With a 60 s polling rate, content older than 300 s since the last successful poll counts
        // as stale.
        val staleThresholdMs = pollingRate * 5
        setStale(difference(currentTime, lastPolled) >= staleThresholdMs)
    }

    /** Delay between polls: one second while stale, the polling rate otherwise. */
    internal fun pollingDelayMillis(): Long {
        // While stale, polls run every second regardless of the configured rate, until a
        // successful poll clears the stale state.
        return if (_isStale) 1000L else pollingRate.inWholeMilliseconds
    }

    override fun dispose() {
        runner.dispose()
        pollingRateSource.complete()
        becameStaleSource.complete()
    }

    private inline fun pangeaLogVerbose(message: () -> String) = pangeaLog(Severity.Verbose, message)

    private inline fun pangeaLogDebug(message: () -> String) = pangeaLog(Severity.Debug, message)

    /** Writes a message to the configured log writers under this class's tag. */
    private inline fun pangeaLog(severity: Severity, message: () -> String) {
        val config = PangeaLogConfig
        // The message lambda is evaluated only when the severity passes the threshold, and it is
        // evaluated once for each writer.
        if (config.minSeverity <= severity) {
            val tag = "${config.tag}: HttpPoller"
            for (writer in config.logWriterList) {
                writer.log(severity, message(), tag, null)
            }
        }
    }

    private companion object
}
