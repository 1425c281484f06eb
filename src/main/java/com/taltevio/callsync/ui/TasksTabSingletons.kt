/*
 * Holds two composable lambdas that draw nothing, one for row content and one for lazy-list items,
 * each built once when the object is initialized and handed out by getters so callers share one
 * instance.
 */
package com.taltevio.callsync.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambdas for the tasks tab, created once with fixed group keys.
object TasksTabSingletons {
    /**
     * The body ignores its scope, composer and change flags, so calling it emits no UI.
     */
    @JvmField
    var emptyRowContent: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1230809800,
        false,
        { _: RowScope, _: Composer, _: Int -> },
    ) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var emptyItemContent: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        -389942489,
        false,
        { _: LazyItemScope, _: Composer, _: Int -> },
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Reads the mutable field, so reassigning it changes what later callers get.
     */
    fun getEmptyRowContent(): Function3<RowScope, Composer, Int, Unit> {
        return emptyRowContent
    }

    fun getEmptyItemContent(): Function3<LazyItemScope, Composer, Int, Unit> {
        return emptyItemContent
    }
}
