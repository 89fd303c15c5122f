/*
 * Holds the transitions being driven and buffers additions and removals in pending sets, applying
 * them only in processPending, so the active set does not change while update iterates over it.
 */
package com.weather.pangea.transition

import kotlinx.datetime.Instant

/**
 * Container for transition objects around which there's special logic
 */
class TransitionGroup {
    private val transitions: MutableSet<Transition> = mutableSetOf()
    private val pendingAdd: MutableSet<Transition> = mutableSetOf()
    private val pendingRemoval: HashSet<Transition> = hashSetOf()

    internal operator fun plusAssign(transition: Transition) {
        pendingAdd += transition
        // A later add cancels an earlier pending removal of the same transition, so the last call
        // before processPending wins.
        pendingRemoval -= transition
    }

    internal operator fun minusAssign(transition: Transition) {
        pendingRemoval += transition
        pendingAdd -= transition
    }

    internal fun processPending() {
        transitions -= pendingRemoval
        transitions += pendingAdd
        pendingAdd.clear()
        pendingRemoval.clear()
    }

    /**
     * update active transitions
     */
    internal fun update(now: Instant) {
        for (transition in transitions) {
            if (transition.isPlaying) {
                transition.update(now)
            }
        }
    }

    internal val isEmpty: Boolean
    get() = transitions.isEmpty()
}
