package com.m404.app.ui.orders

import kotlin.jvm.internal.Ref

// Skips the first resume; every later resume reloads the order list.
private fun firstResumeRefresh(isFirstResume: Ref.BooleanRef, viewModel: OrderListViewModel) {
    if (isFirstResume.element) {
        // Cleared on the first call, so every later resume refreshes.
        isFirstResume.element = false
    } else {
        viewModel.refresh()
    }
}
