/*
 * Collects features and their root-update functions in two tag-keyed maps, then passes the initial
 * root, the scope and both maps to MviCoreImpl on launchIn. Registering a tag again replaces its
 * earlier feature and update function.
 */
package mvi.featureProcessor

import kotlinx.coroutines.CoroutineScope
import mvi.core.MviCore
import mvi.core.MviCoreImpl
import mvi.feature.Feature

data class FeatureProcessorImpl<Root>(
    private val root: Root
) : FeatureProcessor<Root> {

    override fun <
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
    ): FeatureProcessor<Root> {
        // The factory runs here, once, against the root given to the constructor.
        features[tag] = feature(root)
        // Stored with the state type widened so all features fit one map
        pushing[tag] = updateRoot as (Root, Feature.State) -> Root
        return this
    }

    /**
     * Property initializers run at construction, so this map exists before any feature call.
     */
    private val features: HashMap<MviCore.FeatureTag, Feature<*, *, *, *>> = hashMapOf()

    private val pushing: HashMap<MviCore.FeatureTag, (Root, Feature.State) -> Root> = hashMapOf()

    override fun launchIn(
        scope: CoroutineScope
    ): MviCoreImpl<Root> = MviCoreImpl(root, scope, features, pushing)
}
