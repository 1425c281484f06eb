package com.taltevio.callsync.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambdas for the tasks tab, created once with fixed group keys.
object TasksTabSingletons {
    /**
     * The fixed key names this lambda's group in the composition. False means it is not tracked
     * for recomposition, so one instance serves every caller.
     */
    @JvmField
    var lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1230809800,
        false,
        { _: RowScope, _: Composer, _: Int -> },
    ) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_2: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        -389942489,
        false,
        { _: LazyItemScope, _: Composer, _: Int -> },
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Both getters return the stored instances, so callers reuse them rather than building new
     * lambdas.
     */
    fun `getLambda_1$app_release`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda_1
    }

    fun `getLambda_2$app_release`(): Function3<LazyItemScope, Composer, Int, Unit> {
        return lambda_2
    }
}
