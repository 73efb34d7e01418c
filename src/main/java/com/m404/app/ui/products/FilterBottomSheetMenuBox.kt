/*
 * Shows a read-only dropdown for picking the product origin country inside a filter sheet. The
 * text field shows the current shipsFrom value, or the all-countries string while it is null. The
 * menu offers an all-countries entry first, then every entry of filtersInfo.shipsFromOptions. The
 * caller owns both MutableStates: any item click writes shipsFrom and then sets shipsFromExpanded
 * to false to close the menu.
 */
package com.m404.app.ui.products

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.m404.app.R
import com.m404.shared.model.FiltersInfo

class FilterBottomSheetMenuBox(
    private val shipsFrom: MutableState<String?>,
    private val shipsFromExpanded: MutableState<Boolean>,
    private val filtersInfo: FiltersInfo,
) {
    @Composable
    fun ExposedDropdownMenuBoxScope.Content() {
        // onValueChange does nothing because the field is readOnly, so shipsFrom changes only
        // through the menu item clicks below.
        OutlinedTextField(
            value = shipsFrom.value ?: stringResource(R.string.product_all_countries),
            onValueChange = { },
            modifier = Modifier
                .menuAnchor(MenuAnchorType.PrimaryNotEditable)
                .fillMaxWidth(),
            readOnly = true,
            label = { Text(stringResource(R.string.product_origin)) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = shipsFromExpanded.value) },
        )
        // Dismissing the menu, for example by tapping outside it, only closes it and leaves
        // shipsFrom as it was.
        ExposedDropdownMenu(
            expanded = shipsFromExpanded.value,
            onDismissRequest = { shipsFromExpanded.value = false },
        ) {
            // Clearing the selection means every origin country is accepted
            DropdownMenuItem(
                text = { Text(stringResource(R.string.product_all_countries)) },
                onClick = {
                    shipsFrom.value = null
                    shipsFromExpanded.value = false
                },
            )
            // Options appear in the order shipsFromOptions holds them, and an empty list leaves
            // only the all-countries entry.
            for (option in filtersInfo.shipsFromOptions) {
                DropdownMenuItem(
                    text = { Text(option) },
                    onClick = {
                        shipsFrom.value = option
                        shipsFromExpanded.value = false
                    },
                )
            }
        }
    }
}
