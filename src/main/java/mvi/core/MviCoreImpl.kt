/*
 * Routes wishes to features by tag and folds each feature's state into one root value, published
 * as a StateFlow. Sync wishes are reduced at once under a lock, async wishes run in the given
 * scope and come back as sync wishes, and side wishes queue per tag for a collector.
 */
package mvi.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import mvi.feature.Feature

class MviCoreImpl<Root>(
    root: Root,
    private val scope: CoroutineScope,
    features: Map<MviCore.FeatureTag, Feature<*, *, *, *>>,
    private val pushing: Map<MviCore.FeatureTag, (Root, Feature.State) -> Root>
) : MviCore<Root> {

    private val features =
        features as Map<MviCore.FeatureTag, Feature<Feature.Wish.Async, Feature.Wish.Sync, *, Feature.State>>

    /**
     * Current state of each feature, starting from its initial state; each sync want reads and
     * replaces its entry here.
     */
    private val states = HashMap(features.mapValues { it.value.initial })

    /**
     * One unbounded channel per feature, so side wishes are buffered until someone collects them.
     */
    private val sides = features.mapValues { Channel<Feature.Wish.Side>(Channel.UNLIMITED) }

    private val postProcessors = HashMap<MviCore.FeatureTag, (MviCoreImpl<Root>, Feature.State) -> Unit>()

    private val mutableState = MutableStateFlow(root)

    override val state: StateFlow<Root> = mutableState

    /**
     * Unknown tags return early. A post-processor runs under the same lock and may call want
     * again, which the reentrant monitor allows.
     */
    @Synchronized
    override fun <Sync : Feature.Wish.Sync> want(tag: MviCore.FeatureTag, wish: Sync) {
        val next = features[tag]?.reduce(states.getValue(tag), wish) ?: return
        states[tag] = next
        mutableState.value = pushing.getValue(tag)(mutableState.value, next)
        postProcessors[tag]?.invoke(this, next)
    }

    override fun <Async : Feature.Wish.Async> want(tag: MviCore.FeatureTag, wish: Async) {
        val feature = features[tag] ?: return
        // State is read when the coroutine runs, and the resulting sync wish is reduced on
        // whatever state is current by then.
        scope.launch { want(tag, feature.execute(states.getValue(tag), wish)) }
    }

    override fun <Side : Feature.Wish.Side> want(tag: MviCore.FeatureTag, wish: Side) {
        sides[tag]?.trySend(wish)
    }

    override fun <Side : Feature.Wish.Side> side(tag: MviCore.FeatureTag): Flow<Side>? =
        sides[tag]?.receiveAsFlow() as Flow<Side>?

    override fun <State : Feature.State> postProcessing(
        tag: MviCore.FeatureTag,
        automatically: (core: MviCoreImpl<Root>, state: State) -> Unit
    ): MviCoreImpl<Root> = apply {
        postProcessors[tag] = automatically as (MviCoreImpl<Root>, Feature.State) -> Unit
    }
}
