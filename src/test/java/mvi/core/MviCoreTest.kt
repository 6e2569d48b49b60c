/*
 * Tests the core with two counter features whose states fill the first and second parts of a Pair
 * root, starting at 1 and 2.
 */
package mvi.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import mvi.feature.Feature

class MviCoreTest {

    data class Count(val value: Int) : Feature.State, Feature.Wish.Sync
    object Load : Feature.Wish.Async
    data class Say(val value: Int) : Feature.Wish.Side
    object A : MviCore.FeatureTag
    object B : MviCore.FeatureTag
    object Unknown : MviCore.FeatureTag

    /**
     * Reduce adds the wish value, and execute returns the state plus 10, so a Load on 3 yields
     * Count(13), and then 3 + 13 = 16.
     */
    class Counter(override val initial: Count) : Feature<Load, Count, Say, Count> {
        override fun reduce(state: Count, wish: Count) = Count(state.value + wish.value)
        override suspend fun execute(state: Count, wish: Load) = Count(state.value + 10)
    }

    private fun CoroutineScope.core() = MviCore.featureProcessor(1 to 2)
        .feature(A, { Counter(Count(it.first)) }) { root, state -> root.copy(first = state.value) }
        .feature(B, { Counter(Count(it.second)) }) { root, state -> root.copy(second = state.value) }
        .launchIn(this)

    @Test
    fun syncWishesFoldEachRegisteredFeatureIntoOneRoot() = runBlocking {
        val core = core()
        core.want(A, Count(3))
        core.want(B, Count(1))
        core.want(Unknown, Count(1))
        core.want(Unknown, Load)
        assertNull(core.side<Say>(Unknown))
        // A goes 1 + 3 = 4 and B goes 2 + 1 = 3, while wishes to Unknown change nothing.
        assertEquals(4 to 3, core.state.value)
    }

    @Test
    fun asyncWishExecutesOnCurrentStateThenWantsItsSyncWish() = runBlocking {
        val core = core()
        core.want(B, Count(1))
        core.want(B, Load)
        // The async result arrives later, so the test waits for the root to move off 1 to 3.
        assertEquals(1 to 16, core.state.first { it.second != 3 })
    }

    @Test
    fun sideWishesWaitInOrderUntilCollected() = runBlocking {
        val core = core()
        core.want(A, Say(1))
        core.want(A, Say(2))
        assertEquals(listOf(Say(1), Say(2)), core.side<Say>(A)!!.take(2).toList())
    }

    @Test
    fun postProcessingFollowsEachChangeAndLastRegistrationWins() = runBlocking {
        val core = core()
            .postProcessing<Count>(A) { _, _ -> error("replaced") }
            .postProcessing<Count>(A) { core, state -> core.want(B, state) }
        core.want(A, Count(2))
        core.want(A, Count(1))
        // The second registration replaces the first. A goes from 1 to 3 to 4, while B is sent A's
        // state each time: 2 + 3 = 5, then 5 + 4 = 9.
        assertEquals(4 to 9, core.state.value)
    }
}
