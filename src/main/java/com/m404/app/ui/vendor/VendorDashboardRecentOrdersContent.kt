/*
 * Renders a padded column with a title and a view-all button spread across one row, followed by
 * one item per order. Taps go to the two callbacks the instance holds, and each order is reported
 * by its id. The ColumnScope argument is not used, because the content sits in its own Column.
 */
package com.m404.app.ui.vendor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.m404.app.R
import com.m404.shared.model.VendorRecentOrderDto

// Card content of the recent orders section: a header row with a "view all" button, then the orders separated by dividers.
internal class VendorDashboardRecentOrdersContent(
    private val orders: List<VendorRecentOrderDto>,
    private val onViewAll: () -> Unit,
    private val onOrderClick: (String) -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    public override operator fun invoke(scope: ColumnScope) {
        Column(
          modifier = Modifier
            .padding(all = 16.dp),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start
        ) {
          // SpaceBetween in a full-width row pushes the title to the start edge and the button to
          // the end edge.
          Row(
            modifier = Modifier
              .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
          ) {
            Text(
              text = stringResource(id = R.string.vendor_dashboard_recent_orders),
              color = MaterialTheme.colorScheme.onSurface,
              fontSize = 16.sp,
              fontWeight = FontWeight(weight = 600)
            )
            TextButton(onClick = onViewAll) {
              Text(stringResource(id = R.string.vendor_dashboard_view_all))
            }
          }
          // Dividers go only between neighbouring orders, so n orders give n−1 dividers; with 3
          // orders, dividers follow index 0 and 1 only. An empty list shows just the header row.
          orders.forEachIndexed { index, order ->
            RecentOrderItem(
              order = order,
              onClick = { onOrderClick(order.id) }
            )
            // No divider after the last order
            if (index < orders.lastIndex) {
              // Zero horizontal padding keeps the divider at the column's full width, and 4 dp
              // above and below spaces the items apart.
              HorizontalDivider(
                modifier = Modifier
                  .padding(horizontal = 0.dp, vertical = 4.dp)
              )
            }
          }
        }
    }
}
