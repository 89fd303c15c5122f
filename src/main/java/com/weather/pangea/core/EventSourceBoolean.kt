package com.weather.pangea.core

/** Emits [Unit] each time the given source changes to true */
fun EventSource.becameTrue(): EventSource =
    uniqueUntilChanged().filter { it == true }.map { Unit }

/** Emits [Unit] each time the given source changes to false */
fun EventSource.becameFalse(): EventSource =
    uniqueUntilChanged().filter { it != true }.map { Unit }
