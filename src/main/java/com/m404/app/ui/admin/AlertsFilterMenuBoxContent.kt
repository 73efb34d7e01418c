/*
 * Returns a composable lambda that fills an exposed dropdown box for the Acknowledged filter. It
 * shows a read-only text field with the label of the current filter value, and a menu with one
 * item per option. Picking an item reports its value and closes the menu through the shared
 * expanded state.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.m404.app.R

/** Builds the content of the exposed dropdown menu box for the alerts Acknowledged filter. */
internal fun alertsFilterExposedDropdownMenuBoxContent(
	ackOptions: List<Pair<String, String>>,
	state: AdminAlertsViewModel.UiState.Content,
	onAcknowledgedChange: (String?) -> Unit,
	ackExpanded: MutableState<Boolean>,
): @Composable ExposedDropdownMenuBoxScope.() -> Unit = @Composable {
	// A null filter is matched against an option whose value is empty; if no option matches, the
	// fallback resource label is shown.
	val ackLabel = ackOptions.find { it.first == (state.filterAcknowledged ?: "") }?.second
		?: stringResource(R.string.all_feminine)
	OutlinedTextField(
		value = ackLabel,
		onValueChange = {},
		readOnly = true,
		label = { AckFieldLabel() },
		trailingIcon = { AlertsFilterTrailingIcon(state, onAcknowledgedChange, ackExpanded) },
		singleLine = true,
		modifier = Modifier
			.fillMaxWidth()
			.menuAnchor()
	)
	ExposedDropdownMenu(
		expanded = ackExpanded.isAckExpanded(),
		onDismissRequest = { ackExpanded.setAckExpanded(false) }
	) {
		ackOptions.forEach { (value, label) ->
			DropdownMenuItem(
				text = { AckOptionLabel(label) },
				onClick = {
					onAcknowledgedChange(value.takeIf { it.isNotBlank() })
					ackExpanded.setAckExpanded(false)
				}
			)
		}
	}
}

/**
 * These helpers use the same MutableState that is passed to the trailing icon, so the icon and the
 * menu share one open/closed flag.
 */
private fun MutableState<Boolean>.isAckExpanded(): Boolean = value

private fun MutableState<Boolean>.setAckExpanded(expanded: Boolean) {
	value = expanded
}
