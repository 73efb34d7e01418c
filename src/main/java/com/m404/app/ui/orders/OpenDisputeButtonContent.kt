/*
 * Button body that shows only a text label for opening a dispute with one shop, with the shop's
 * name formatted into the string resource.
 */
package com.m404.app.ui.orders

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.m404.app.R
import com.m404.shared.model.OrderReviewableShopDto

internal class OpenDisputeButtonContent(
    private val shop: OrderReviewableShopDto,
) : (@Composable (RowScope) -> Unit) {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(stringResource(R.string.order_open_dispute_for, shop.name))
    }
}
