package com.weather.pangea.source

/** Receives each update of a fetch's progress. */
typealias FetchCallback<T> = (FetchProgress<T>) -> Unit
