// Stand-in for the Mapbox Maps SDK (it draws nothing): the process-wide options and cancel handles.
package com.mapbox.common

object MapboxOptions {
    var accessToken: String = ""
}

fun interface Cancelable {
    fun cancel()
}
