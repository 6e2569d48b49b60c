/*
 * Builder contract: chain feature calls, each pairing a tag with a feature factory and a fold of
 * that feature's state into the root, then call launchIn to get the core bound to a scope.
 */
package mvi.featureProcessor

import kotlinx.coroutines.CoroutineScope
import mvi.core.MviCore
import mvi.core.MviCoreImpl
import mvi.feature.Feature

interface FeatureProcessor<Root> {

    fun <
        Async : Feature.Wish.Async,
        Sync : Feature.Wish.Sync,
        Side : Feature.Wish.Side,
        State : Feature.State> feature(
        tag: MviCore.FeatureTag,
        feature: (Root) -> Feature<Async, Sync, Side, State>,
        updateRoot: (
            root: Root,
            state: State
        ) -> Root
    ): FeatureProcessor<Root>

    fun launchIn(
        scope: CoroutineScope
    ): MviCoreImpl<Root>
}
