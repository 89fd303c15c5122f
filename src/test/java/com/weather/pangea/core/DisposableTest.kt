package com.weather.pangea.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DisposableTest {

    private class Flag : Activatable {
        var active: Boolean? = null
        override var isDisposed = false
        override fun activate() { active = true }
        override fun deactivate() { active = false }
        override fun dispose() { isDisposed = true }
    }

    @Test
    fun containersDisposeWhatTheyHoldAndAnythingAddedLater() {
        val composite = CompositeDisposable()
        val (a, b, c) = List(3) { SimpleDisposable() }
        composite += a
        composite += b
        // Removing an item from the composite also disposes it.
        composite -= a
        assertTrue(a.isDisposed)
        composite.dispose()
        assertTrue(b.isDisposed)
        // Once the composite is disposed, anything added later is disposed at once.
        composite += c
        assertTrue(c.isDisposed)

        val reference = DisposableReference()
        val (d, e, f) = List(3) { SimpleDisposable() }
        reference.reference = d
        // Replacing the reference disposes the previous one.
        reference.reference = e
        assertTrue(d.isDisposed)
        assertFalse(e.isDisposed)
        reference.dispose()
        // After the holder is disposed, a newly set reference is disposed immediately.
        reference.reference = f
        assertTrue(e.isDisposed && f.isDisposed)
    }

    @Test
    fun activatableReferenceMirrorsItsStateToTheHeldReference() {
        val reference = ActivatableReference()
        // A state set before any reference is held is applied when one is set.
        reference.deactivate()
        val (a, b, c) = List(3) { Flag() }
        reference.reference = a
        assertEquals(false, a.active)
        reference.activate()
        assertEquals(true, a.active)
        // Swapping deactivates and disposes the old reference, and activates the new one.
        reference.setReference(b)
        assertTrue(a.active == false && a.isDisposed)
        assertEquals(true, b.active)
        reference.dispose()
        assertTrue(b.active == false && b.isDisposed)
        reference.reference = c
        assertTrue(c.isDisposed)
    }
}
