/*
 * Renders a status picker inside an exposed dropdown box: a read-only field shows the chosen
 * status, and a menu lists the allowed statuses. The selected and expanded states are shared
 * MutableStates that are also passed to the trailing icon and the menu items, so all of them read
 * and write the same values.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.MenuAnchorType
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
internal class ForceStatusDropdownContent(
    private val statusLabels: Map<String, String>,
    private val selectedStatus: MutableState<String>,
    private val expanded: MutableState<Boolean>,
    private val allowedStatuses: List<String>,
    private val currentStatus: String
) {
    /**
     * The receiver scope is needed because menuAnchor and ExposedDropdownMenu are only available
     * inside ExposedDropdownMenuBoxScope.
     */
    @androidx.compose.runtime.Composable
    operator fun ExposedDropdownMenuBoxScope.invoke() {
        androidx.compose.material3.OutlinedTextField(
            value = if (selectedStatus.value.isNotBlank()) statusLabels[selectedStatus.value] ?: selectedStatus.value else "",
            onValueChange = {},
            modifier = androidx.compose.ui.Modifier
                .fillMaxWidth()
                .menuAnchor(MenuAnchorType.PrimaryNotEditable),
            readOnly = true,
            label = { androidx.compose.material3.Text("Статус") },
            trailingIcon = { ForceStatusTrailingIcon(expanded) },
            shape = RoundedCornerShape(8.dp)
        )
        ExposedDropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false }
        ) {
            ForceStatusDropdownItems(allowedStatuses, currentStatus, statusLabels, selectedStatus, expanded)
        }
    }
}
