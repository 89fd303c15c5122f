package com.weather.pangea.core

/** Emits [Unit] each time the given source changes to true */
fun becameTrue(source: EventSource<Boolean>): EventSource<Unit> =
    source.uniqueUntilChanged().filter { it == true }.map { Unit }

/** Emits [Unit] each time the given source changes to false */
fun becameFalse(source: EventSource<Boolean>): EventSource<Unit> =
    source.uniqueUntilChanged().filter { it != true }.map { Unit }
