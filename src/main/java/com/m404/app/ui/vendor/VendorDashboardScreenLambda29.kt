/*
 * Holds sixteen callbacks, a view model and three integers. When called with a Composer and an
 * int, it forwards all of them, in declaration order, to vendorDashboardScreenLambda29.
 */
package com.m404.app.ui.vendor

import androidx.compose.runtime.Composer

// Captures the dashboard screen's callbacks and view model and forwards them to the screen's content lambda.
internal class VendorDashboardScreenLambda29(
    private val action0: () -> Unit,
    private val action1: (String) -> Unit,
    private val action2: () -> Unit,
    private val action3: () -> Unit,
    private val action4: () -> Unit,
    private val action5: () -> Unit,
    private val action6: () -> Unit,
    private val action7: () -> Unit,
    private val action8: () -> Unit,
    private val action9: () -> Unit,
    private val action10: () -> Unit,
    private val action11: () -> Unit,
    private val action12: () -> Unit,
    private val action13: () -> Unit,
    private val action14: () -> Unit,
    private val action15: (String) -> Unit,
    private val `$model`: VendorDashboardViewModel,
    private val `$isHealthyClient`: Int,
    private val `$errorMessage`: Int,
    private val `$changed`: Int,
) : (Composer, Int) -> Unit {
    public override operator fun invoke(it: Composer, changed: Int) {
        // The stored changed value and this call's changed argument travel as separate arguments,
        // with the composer placed between them, so the two are never merged.
        vendorDashboardScreenLambda29(action0, action1, action2, action3, action4, action5, action6, action7, action8, action9, action10, action11, action12, action13, action14, action15, `$model`, `$isHealthyClient`, `$errorMessage`, `$changed`, it, changed)
    }
}
