/*
 * Draws the filter panel of an admin alerts screen: a heading, a severity dropdown, an
 * acknowledged-status dropdown, and a row with Clear and Apply buttons. The code keeps only
 * whether each dropdown is open, using remember. Chosen values and button presses go out through
 * the callbacks, and the current filters are read from the passed Content state. So the caller
 * owns the filter values, and what Clear and Apply do is up to the caller.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.m404.app.R

/**
 * The opt-in is required because ExposedDropdownMenuBox is marked experimental in Material3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ColumnScope.AlertsFilterSectionContent(
    state: AdminAlertsViewModel.UiState.Content,
    onSeverityChange: (String) -> Unit,
    onAcknowledgedChange: (String) -> Unit,
    onClear: () -> Unit,
    onApply: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = stringResource(R.string.admin_alerts_filters),
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary
        )

        // Each pair maps the value sent to onSeverityChange to its displayed label, and the blank
        // value carries the all_feminine label. Labels come from stringResource, so the list is
        // rebuilt on each recomposition and follows the current locale.
        val severityOptions = listOf(
            "" to stringResource(R.string.all_feminine),
            "critical" to stringResource(R.string.admin_alerts_severity_critical),
            "warning" to stringResource(R.string.admin_alerts_severity_warning),
            "info" to stringResource(R.string.admin_alerts_severity_info),
        )

        // This flag survives recomposition. The severity menu gets both the flag and a setter, so
        // it can open or close the dropdown itself.
        var expanded1 by remember { mutableStateOf(false) }
        ExposedDropdownMenuBox(
            expanded = expanded1,
            onExpandedChange = { expanded1 = it }
        ) {
            AlertsFilterSeverityMenu(
                severityOptions,
                state,
                onSeverityChange,
                expanded1,
                { expanded1 = it }
            )
        }

        // The values are the strings "0" and "1", not numbers or booleans, and they go to
        // onAcknowledgedChange as is.
        val acknowledgedOptions = listOf(
            "" to stringResource(R.string.all_feminine),
            "0" to stringResource(R.string.admin_alerts_not_acknowledged),
            "1" to stringResource(R.string.admin_alerts_acknowledged),
        )
        // The second menu has its own flag, so opening one dropdown never opens the other.
        var expanded2 by remember { mutableStateOf(false) }
        ExposedDropdownMenuBox(
            expanded = expanded2,
            onExpandedChange = { expanded2 = it }
        ) {
            AlertsFilterAcknowledgedMenu(
                acknowledgedOptions,
                state,
                onAcknowledgedChange,
                expanded2,
                { expanded2 = it }
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both buttons use weight(1f) and share the row width equally. Their labels are cut to
            // one line with an ellipsis, which keeps the two buttons the same height.
            OutlinedButton(
                onClick = onClear,
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    text = stringResource(R.string.admin_alerts_clear),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Button(
                onClick = onApply,
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    text = stringResource(R.string.admin_alerts_apply),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
