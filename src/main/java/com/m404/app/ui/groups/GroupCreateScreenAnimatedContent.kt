/*
 * Renders the permission and option controls of a group-creation form, reading and writing seven
 * MutableState holders supplied by the caller so that the caller keeps the entered values. Each
 * control reads its holder's value during composition and writes user changes straight back, which
 * recomposes the control with the new value. The isCreating flag disables the switch and both text
 * fields and is passed as enabled to the three dropdowns, so the form is locked while it is true.
 * The two numeric fields keep their text as strings and accept only empty or all-digit input.
 */
package com.m404.app.ui.groups

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.m404.app.R

/**
 * Permissions and options section shown on the group creation screen.
 */
class GroupCreateScreenAnimatedContent(
    private val whoCanSend: MutableState<String>,
    private val isCreating: MutableState<Boolean>,
    private val whoCanAddMembers: MutableState<String>,
    private val whoCanSeeMembers: MutableState<String>,
    private val allowMedia: MutableState<Boolean>,
    private val maxMembers: MutableState<String>,
    private val autoDeleteHours: MutableState<String>,
) {
    /**
     * Called like a function on an instance, as content(scope). Every read of a .value here
     * subscribes this composable to that state, so a change to any holder made outside this class
     * also redraws the section.
     */
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // spacedBy puts 16dp between every pair of children, including the Spacers, so the 8dp
        // Spacer below gives 16 + 8 + 16 = 40dp between the last dropdown and the options heading.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                stringResource(R.string.group_create_permissions),
                fontWeight = FontWeight.Bold,
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.primary,
            )

            // Dropdown for Who can send
            PermissionDropdown(
                label = stringResource(R.string.group_create_who_can_send),
                selectedValue = whoCanSend.value,
                onValueChange = { whoCanSend.value = it },
                enabled = !isCreating.value
            )

            // Dropdown for Who can add members
            PermissionDropdown(
                label = stringResource(R.string.group_create_who_can_add),
                selectedValue = whoCanAddMembers.value,
                onValueChange = { whoCanAddMembers.value = it },
                enabled = !isCreating.value
            )

            // Dropdown for Who can see members
            PermissionDropdown(
                label = stringResource(R.string.group_create_who_can_see),
                selectedValue = whoCanSeeMembers.value,
                onValueChange = { whoCanSeeMembers.value = it },
                enabled = !isCreating.value
            )

            // Adds extra separation between the permissions group and the options group; see the
            // spacing sum on the Column above.
            Spacer(Modifier.height(8.dp))

            Text(
                stringResource(R.string.group_create_options),
                fontWeight = FontWeight.Bold,
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.primary,
            )

            // Allow Media switch
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the label column all the width left after the Switch is
                // measured, so long label or description text wraps instead of pushing the switch
                // out of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        stringResource(R.string.group_create_allow_media),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Medium,
                    )
                    Text(
                        stringResource(R.string.group_create_allow_media_desc),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                }
                // The checked state always mirrors allowMedia, and toggling only writes the new
                // Boolean back to that holder.
                Switch(
                    checked = allowMedia.value,
                    onCheckedChange = { allowMedia.value = it },
                    enabled = !isCreating.value,
                )
            }

            // Max Members field
            OutlinedTextField(
                value = maxMembers.value,
                onValueChange = {
                    if (it.isEmpty() || it.all { char -> char.isDigit() }) {
                        // Reached only when the new text is empty or every char is a digit;
                        // otherwise the edit is dropped and the field keeps its previous value, so
                        // typing "12a" after "12" leaves "12". Char.isDigit also accepts non-ASCII
                        // digits, and no length or range limit applies, so "0" or a very long
                        // number is stored as typed. Empty is allowed so the user can clear the
                        // field.
                        maxMembers.value = it
                    }
                },
                label = { Text(stringResource(R.string.group_create_max_members)) },
                singleLine = true,
                enabled = !isCreating.value,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )

            // Auto-delete field
            OutlinedTextField(
                value = autoDeleteHours.value,
                onValueChange = {
                    if (it.isEmpty() || it.all { char -> char.isDigit() }) {
                        // Uses the same digit filter as the max-members field. An empty string is
                        // kept, which is the state in which the placeholder hint can appear.
                        autoDeleteHours.value = it
                    }
                },
                label = { Text(stringResource(R.string.group_create_auto_delete)) },
                placeholder = { Text(stringResource(R.string.group_create_auto_delete_hint)) },
                singleLine = true,
                enabled = !isCreating.value,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )

            // This trailing 8dp, plus the 16dp spacedBy gap before it, leaves 24dp of empty space
            // below the auto-delete field at the bottom of the section.
            Spacer(Modifier.height(8.dp))
        }
    }

}
