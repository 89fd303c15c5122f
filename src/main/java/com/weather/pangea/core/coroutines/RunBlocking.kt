package com.weather.pangea.core.coroutines

import kotlinx.coroutines.CoroutineScope

/**
 * Drop-in replacement for [kotlinx.coroutines.runBlocking].
 *
 * @param block The block representing the coroutine to run.
 */
@Suppress("NOTHING_TO_INLINE", "OPT_IN_USAGE")
inline fun <T> runBlocking(noinline block: suspend CoroutineScope.() -> T): T =
    kotlinx.coroutines.runBlocking { block() }
