/*
 * Fills an add button's row: a small white spinner while an add is pending, otherwise a lightning
 * icon, a small gap and the localized add label.
 */
package com.m404.app.ui.express

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ElectricBolt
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
fun RowScope.ExpressProductCardAddButtonContent(
    isAdding: Boolean
) {
    // Only this one flag is checked, so the spinner shows for any pending add, unlike the delivery
    // and pickup variants, which also match the adding type.
    if (isAdding) {
        // The 16 dp spinner takes the place of all three idle elements.
        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = Color.White)
    } else {
        // A null content description marks the icon as decorative, leaving the text label to be
        // read.
        Icon(Icons.Default.ElectricBolt, null, Modifier.size(14.dp), Color.White)
        Spacer(Modifier.width(4.dp))
        Text(stringResource(R.string.express_add), fontSize = 12.sp, color = Color.White)
    }
}
