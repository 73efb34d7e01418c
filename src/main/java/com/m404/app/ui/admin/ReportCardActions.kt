/*
 * Renders the action buttons of one review report card inside a FlowRow. If the report has an
 * embedded review, a hide or an unhide button is added, depending on whether that review is
 * already hidden. Dismiss and action-taken buttons are always present. Every button is disabled
 * while isActioning is true, so no second action can start until the caller clears the flag.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.m404.app.R
import com.m404.shared.model.AdminReviewEmbeddedDto
import com.m404.shared.model.AdminReviewReportDto

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.ReportCardActions(
    review: AdminReviewEmbeddedDto?,
    isActioning: Boolean,
    onUnhideReview: (String) -> Unit,
    onResolveReport: (String, String) -> Unit,
    report: AdminReviewReportDto,
    showHideDialog: MutableState<Boolean>,
) {
    // With a null review there is nothing to hide or unhide, so only the two resolve buttons
    // appear.
    review?.let { reviewDto ->
        if (!reviewDto.isHidden) {
            // Hide goes through a dialog owned by the caller: this button only sets showHideDialog
            // to true and leaves the actual hide call to whoever shows that dialog.
            OutlinedButton(
                onClick  = { showHideDialog.value = true },
                enabled  = !isActioning,
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
            ) {
                Icon(Icons.Filled.VisibilityOff, null, Modifier.size(14.dp))
                Spacer(Modifier.width(4.dp))
                Text(stringResource(R.string.admin_reviews_hide), style = MaterialTheme.typography.labelSmall)
            }
        } else {
            // Unhide needs no confirmation and passes the review id, not the report id.
            OutlinedButton(
                onClick  = { onUnhideReview(reviewDto.id) },
                enabled  = !isActioning,
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
            ) {
                Icon(Icons.Filled.Visibility, null, Modifier.size(14.dp))
                Spacer(Modifier.width(4.dp))
                Text(stringResource(R.string.admin_reviews_unhide), style = MaterialTheme.typography.labelSmall)
            }
        }
    }
    // Both resolve buttons send the report id with a literal status string: "dismissed" here and
    // "actioned" below.
    OutlinedButton(
        onClick  = { onResolveReport(report.id, "dismissed") },
        enabled  = !isActioning,
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
    ) {
        Text(stringResource(R.string.admin_reviews_dismiss), style = MaterialTheme.typography.labelSmall)
    }
    // The container colour is a fixed value, not a theme colour, so it does not change between
    // light and dark schemes.
    Button(
        onClick  = { onResolveReport(report.id, "actioned") },
        enabled  = !isActioning,
        colors   = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981)),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
    ) {
        Text(stringResource(R.string.admin_reviews_action_taken), style = MaterialTheme.typography.labelSmall)
    }
}
