/*
 * Holds one long-lived composable lambda wrapper per content block of the express products screen,
 * built once when the object is first accessed so callers reuse the same instance instead of
 * making a new lambda on every composition. Each field wraps a block with composableLambdaInstance
 * under a fixed integer key and exposes it as a typed function value. The receivers show where
 * each block fits: RowScope and BoxScope blocks fill row or box content, plain ones take only the
 * composer and change flags, and the last two fill image loading and error slots.
 */
package com.m404.app.ui.express

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

// Shared composable lambda instances for the express products screen.
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$ExpressProductsScreenKt` {
    /**
     * The cast is unchecked because erasure leaves only the function arity to check. If
     * ExpressProductsScreenLambda1 expects other parameter types, the failure appears when the
     * lambda is invoked, not here. The Int parameter carries Compose's change flags, and the false
     * argument marks the instance as not tracked.
     */
    internal var lambda_1: (RowScope.(Composer?, Int) -> Unit) = composableLambdaInstance(
        798738503,
        false,
        ExpressProductsScreenLambda1
    ) as (RowScope.(Composer?, Int) -> Unit)

    /**
     * Field numbers do not follow block names: lambda_2 wraps ExpressProductsScreenLambda12 and
     * lambda_10 wraps ExpressProductsScreenLambda2, so match on the block name when editing a
     * field.
     */
    internal var lambda_2: (RowScope.(Composer?, Int) -> Unit) = composableLambdaInstance(
        -1972466171,
        false,
        ExpressProductsScreenLambda12
    ) as (RowScope.(Composer?, Int) -> Unit)

    /**
     * Each field passes its own key to the runtime. Keep any new key distinct from the others so
     * every group is identified separately.
     */
    internal var lambda_3: (Composer?, Int) -> Unit = composableLambdaInstance(
        -458358816,
        false,
        ExpressProductsScreenLambda14
    ) as ((Composer?, Int) -> Unit)

    internal var lambda_4: (Composer?, Int) -> Unit = composableLambdaInstance(
        -771344038,
        false,
        ExpressProductsScreenLambda15
    ) as ((Composer?, Int) -> Unit)

    internal var lambda_5: (Composer?, Int) -> Unit = composableLambdaInstance(
        426936539,
        false,
        ExpressProductsScreenLambda16
    ) as ((Composer?, Int) -> Unit)

    internal var lambda_6: (Composer?, Int) -> Unit = composableLambdaInstance(
        2099557831,
        false,
        ExpressProductsScreenLambda17
    ) as ((Composer?, Int) -> Unit)

    internal var lambda_7: (Composer?, Int) -> Unit = composableLambdaInstance(
        290872894,
        false,
        ExpressProductsScreenLambda18
    ) as ((Composer?, Int) -> Unit)

    /**
     * This is the only block with a BoxScope receiver, so it can use box-only modifiers such as
     * align. It must be passed where a box content lambda is expected.
     */
    internal var lambda_8: (BoxScope.(Composer?, Int) -> Unit) = composableLambdaInstance(
        569712288,
        false,
        ExpressProductsScreenLambda19
    ) as (BoxScope.(Composer?, Int) -> Unit)

    internal var lambda_9: (RowScope.(Composer?, Int) -> Unit) = composableLambdaInstance(
        -1152278891,
        false,
        ExpressProductsScreenLambda20
    ) as (RowScope.(Composer?, Int) -> Unit)

    internal var lambda_10: (Composer?, Int) -> Unit = composableLambdaInstance(
        1705319939,
        false,
        ExpressProductsScreenLambda2
    ) as ((Composer?, Int) -> Unit)

    internal var lambda_11: (Composer?, Int) -> Unit = composableLambdaInstance(
        -165834252,
        false,
        ExpressProductsScreenLambda3
    ) as ((Composer?, Int) -> Unit)

    internal var lambda_12: (RowScope.(Composer?, Int) -> Unit) = composableLambdaInstance(
        1537642616,
        false,
        ExpressProductsScreenLambda4
    ) as (RowScope.(Composer?, Int) -> Unit)

    internal var lambda_13: (Composer?, Int) -> Unit = composableLambdaInstance(
        -1239332208,
        false,
        ExpressProductsScreenLambda5
    ) as ((Composer?, Int) -> Unit)

    internal var lambda_14: (Composer?, Int) -> Unit = composableLambdaInstance(
        -837706158,
        false,
        ExpressProductsScreenLambda6
    ) as ((Composer?, Int) -> Unit)

    internal var lambda_15: (Composer?, Int) -> Unit = composableLambdaInstance(
        -1702404741,
        false,
        ExpressProductsScreenLambda7
    ) as ((Composer?, Int) -> Unit)

    internal var lambda_16: (Composer?, Int) -> Unit = composableLambdaInstance(
        482186887,
        false,
        ExpressProductsScreenLambda8
    ) as ((Composer?, Int) -> Unit)

    internal var lambda_17: (RowScope.(Composer?, Int) -> Unit) = composableLambdaInstance(
        1666234573,
        false,
        ExpressProductsScreenLambda9
    ) as (RowScope.(Composer?, Int) -> Unit)

    internal var lambda_18: (RowScope.(Composer?, Int) -> Unit) = composableLambdaInstance(
        -985552800,
        false,
        ExpressProductsScreenLambda10
    ) as (RowScope.(Composer?, Int) -> Unit)

    /**
     * The Loading state arrives as the first argument after the receiver, which fits this block to
     * SubcomposeAsyncImage's loading slot. It is shown while the image request is still running.
     */
    internal var lambda_19: (SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading, Composer?, Int) -> Unit) = composableLambdaInstance(
        -38396052,
        false,
        ExpressProductsScreenLambda11
    ) as (SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading, Composer?, Int) -> Unit)

    /**
     * Together with lambda_19, this fills the error slot: it receives the Error state when Coil's
     * image request fails, so the block can draw something in place of the image.
     */
    internal var lambda_20: (SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error, Composer?, Int) -> Unit) = composableLambdaInstance(
        1461767286,
        false,
        ExpressProductsScreenLambda13
    ) as (SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error, Composer?, Int) -> Unit)
}
