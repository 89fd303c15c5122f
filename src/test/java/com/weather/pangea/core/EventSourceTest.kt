package com.weather.pangea.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EventSourceTest {

    @Test
    fun triggersReachSubscribersUntilDisposedOrCompleted() {
        val source = createEventSource<Int>()
        val seen = mutableListOf<Int>()
        var completed = 0
        val subscription = source.subscribe(onComplete = { completed++ }, onNext = { seen += it })
        source.trigger(1)
        // The disposed subscription misses 2.
        subscription.dispose()
        source.trigger(2)
        source.subscribe(onComplete = { completed++ }, onNext = { seen += it })
        source.trigger(3)
        // A late subscriber to a completed source gets onComplete at once and no values, so
        // completed reaches 2.
        source.complete()
        source.trigger(4)
        source.subscribe(onComplete = { completed++ }, onNext = { seen += it })
        assertEquals(listOf(1, 3), seen)
        assertEquals(2, completed)
    }

    @Test
    fun eventsTriggeredFromAHandlerArriveAfterTheCurrentOneForEverySubscriber() {
        val source = createEventSource<Int>()
        val seen = mutableListOf<String>()
        // An event triggered inside a handler is queued until every subscriber has seen the
        // current one, so b1 comes before a2.
        source.subscribe { seen += "a$it"; if (it == 1) source.trigger(2) }
        source.subscribe { seen += "b$it" }
        source.trigger(1)
        assertEquals(listOf("a1", "b1", "a2", "b2"), seen)
    }

    @Test
    fun operatorsTransformTheStream() {
        val source = createEventSource<Int>()
        val other = createEventSource<Int>()
        val mapped = mutableListOf<String>()
        source.filter { it % 2 == 1 }.map { "n$it" }.subscribe { mapped += it }
        val merged = mutableListOf<Int>()
        var mergeCompleted = false
        merge(source, other).subscribe(onComplete = { mergeCompleted = true }, onNext = { merged += it })
        listOf(1, 2, 3).forEach(source::trigger)
        other.trigger(9)
        // The merge completes only when every source has completed.
        source.complete()
        assertEquals(false, mergeCompleted)
        other.complete()
        assertEquals(listOf("n1", "n3"), mapped)
        assertEquals(listOf(1, 2, 3, 9), merged)
        assertTrue(mergeCompleted)
    }

    @Test
    fun takeEmitsTheFirstItemsThenCompletesAndDropSkipsThem() {
        val source = createEventSource<Int>()
        val seen = mutableListOf<String>()
        // first() emits one item and then completes, while drop(1) skips only the first item.
        source.first().subscribe(onComplete = { seen += "done" }, onNext = { seen += "x$it" })
        source.drop(1).subscribe { seen += "d$it" }
        source.trigger(1)
        source.trigger(2)
        source.trigger(3)
        assertEquals(listOf("x1", "done", "d2", "d3"), seen)
    }

    @Test
    fun takeAndDropCountForEachSubscriber() {
        val source = createEventSource<Int>()
        val first = source.first()
        val dropped = source.drop(1)
        val seen = mutableListOf<String>()
        first.subscribe { seen += "a$it" }
        dropped.subscribe { seen += "c$it" }
        source.trigger(1)
        // This subscriber arrives after 1, so its own first item is 2 and its own drop skips 2.
        first.subscribe(onComplete = { seen += "done" }, onNext = { seen += "b$it" })
        dropped.subscribe { seen += "d$it" }
        source.trigger(2)
        source.trigger(3)
        assertEquals(listOf("a1", "c2", "b2", "done", "c3", "d3"), seen)
    }

    @Test
    fun onActivateRunsWhileAnySubscriberRemains() {
        var active = 0
        // The activation block runs on the first subscription, and its disposable runs when the
        // last one leaves.
        val source = createEventSource<Int> { active++; SimpleDisposable { active-- } }
        // refCount shares one upstream subscription, so two subscribers activate the source only
        // once.
        val shared = source.refCount()
        val seen = mutableListOf<Int>()
        val a = shared.subscribe { seen += it }
        val b = shared.subscribe { seen += it * 10 }
        assertEquals(1, active)
        source.trigger(1)
        a.dispose()
        assertEquals(1, active)
        b.dispose()
        assertEquals(0, active)
        assertEquals(listOf(1, 10), seen)
    }

    @Test
    fun flatMapWithRemoveStopsFollowingRemovedItems() {
        val a = createEventSource<Int>()
        val b = createEventSource<Int>()
        val items = createEventSource<TriggerableEventSource<Int>>()
        val removed = createEventSource<TriggerableEventSource<Int>>()
        val seen = mutableListOf<Int>()
        items.flatMapWithRemove(removed) { it }.subscribe { seen += it }
        items.trigger(a)
        items.trigger(b)
        a.trigger(1)
        b.trigger(2)
        // After "a" is removed, its later events are no longer forwarded, but "b" still is.
        removed.trigger(a)
        a.trigger(3)
        b.trigger(4)
        assertEquals(listOf(1, 2, 4), seen)
    }
}
