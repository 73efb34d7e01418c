package com.m404.app.ui.grossiste

import com.m404.app.ui.vendor.VendorOrderListViewModel
import kotlin.jvm.internal.Ref

/**
 * Refreshes the list on every resume except the first one.
 */
internal suspend fun grossisteOrderListResume(
    isFirstResume: Ref.BooleanRef,
    viewModel: VendorOrderListViewModel,
) {
    // The first call only clears the shared flag. Refreshing starts from the second resume onward.
    if (isFirstResume.element) {
        isFirstResume.element = false
    } else {
        viewModel.refresh()
    }
}
