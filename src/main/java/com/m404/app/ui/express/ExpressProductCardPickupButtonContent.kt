/*
 * Fills the pickup button's row: a white spinner only while an add is pending and its type is
 * exactly "pickup", otherwise a store icon, a gap and the pickup label.
 */
package com.m404.app.ui.express

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.m404.app.R

@Composable
fun RowScope.ExpressProductCardPickupButtonContent(
    isAdding: Boolean,
    addingType: String?
) {
    // Any other adding type, including null or "delivery", shows the idle content, so only the
    // button that started the add shows progress; matching is case-sensitive.
    if (isAdding && addingType == "pickup") {
        CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp, color = Color.White)
    } else {
        Icon(Icons.Default.Store, null, Modifier.size(12.dp), Color.White)
        Spacer(Modifier.width(2.dp))
        // Reuses the pickup badge string as this button's label.
        Text(stringResource(R.string.pickup_badge), fontSize = 10.sp, color = Color.White)
    }
}
