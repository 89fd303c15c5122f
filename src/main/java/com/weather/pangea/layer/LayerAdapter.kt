package com.weather.pangea.layer

import com.weather.pangea.core.Disposable

/** The engine side of a layer, which draws it on a map. */
interface LayerAdapter : Disposable
