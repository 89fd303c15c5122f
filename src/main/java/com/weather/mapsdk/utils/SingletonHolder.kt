package com.weather.mapsdk.utils

/**
 * Makes one instance from the first argument given to [getInstance]; later arguments are ignored.
 */
open class SingletonHolder<T, A>(private val creator: (A) -> T) {
    @Volatile
    private var instance: T? = null

    /**
     * Once an instance exists, the volatile read returns it without taking the lock.
     */
    fun getInstance(arg: A): T = instance ?: synchronized(this) {
        instance ?: creator(arg).also { instance = it }
    }
}
