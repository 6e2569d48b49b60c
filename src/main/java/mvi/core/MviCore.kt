/*
 * Declares what an MVI core exposes: a root StateFlow, wish dispatch by feature tag, per-tag side
 * flows and a post-processing hook, while the companion's featureProcessor starts a builder from
 * an initial root.
 */
package mvi.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import mvi.feature.Feature
import mvi.featureProcessor.FeatureProcessor
import mvi.featureProcessor.FeatureProcessorImpl

interface MviCore<Root> {

    val state: StateFlow<Root>

    /**
     * These overloads differ only in the wish bound, so the wish's static subtype chooses which
     * one is called.
     */
    fun <Sync : Feature.Wish.Sync> want(tag: FeatureTag, wish: Sync)

    fun <Async : Feature.Wish.Async> want(tag: FeatureTag, wish: Async)

    fun <Side : Feature.Wish.Side> want(tag: FeatureTag, wish: Side)

    fun <Side : Feature.Wish.Side> side(tag: FeatureTag): Flow<Side>?

    fun <State : Feature.State> postProcessing(
        tag: FeatureTag,
        automatically: (
            core: MviCoreImpl<Root>,
            state: State
        ) -> Unit
    ): MviCoreImpl<Root>

    interface FeatureTag

    companion object {

        fun <Root> featureProcessor(
            root: Root
        ): FeatureProcessor<Root> = FeatureProcessorImpl(root)
    }
}
