/*
 * Contract for a feature: an initial state, a reduce step for sync wishes, and a suspending
 * execute that turns an async wish into a sync one.
 */
package mvi.feature

interface Feature<
    Async : Feature.Wish.Async,
    Sync : Feature.Wish.Sync,
    Side : Feature.Wish.Side,
    State : Feature.State> {

    val initial: State

    fun reduce(state: State, wish: Sync): State

    suspend fun execute(state: State, wish: Async): Sync

    interface Wish {

        interface Sync : Wish

        interface Async : Wish

        interface Side : Wish
    }

    interface State
}
