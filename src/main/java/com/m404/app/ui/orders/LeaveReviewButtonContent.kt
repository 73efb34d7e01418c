/*
 * Button body that labels a review action for one shop, with a star icon, an 8 dp gap, then text
 * that has the shop's name formatted in.
 */
package com.m404.app.ui.orders

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.m404.app.R
import com.m404.shared.model.OrderReviewableShopDto

internal class LeaveReviewButtonContent(
    private val shop: OrderReviewableShopDto,
) : (@Composable (RowScope) -> Unit) {
    @Composable
    override fun invoke(scope: RowScope) {
        // The star is 18 dp and has no content description; the text next to it names the action.
        Icon(
            Icons.Filled.Star,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(8.dp))
        // shop.name fills the format argument of order_leave_review_for, so the label differs for
        // each shop passed in.
        Text(stringResource(R.string.order_leave_review_for, shop.name))
    }
}
