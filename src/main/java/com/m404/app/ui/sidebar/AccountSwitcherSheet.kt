/*
 * Renders a bottom sheet for switching between stored accounts, adding or removing one, and
 * entering a two-factor code when a switch needs it. All decisions stay with the caller: the sheet
 * only reports selections, removals, additions, submitted codes and dismissal through its
 * callbacks. A non-null TwoFaState replaces the account list with the code prompt. While
 * isSwitching is true, a progress bar shows and the rows, delete buttons and add row ignore taps
 * until the caller clears the flag.
 */
package com.m404.app.ui.sidebar

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.m404.app.R
import com.m404.app.security.AccountSlot
import com.m404.app.ui.components.UserAvatar

/**
 * Account switcher: the stored accounts, add and remove, and the 2FA code prompt when switching to
 * an account that requires it. Rows are disabled while a switch runs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountSwitcherSheet(
    accounts: List<AccountSlot>,
    activeAccountId: String?,
    isSwitching: Boolean,
    twoFaState: TwoFaState?,
    onAccountSelected: (String) -> Unit,
    onAddAccount: () -> Unit,
    onRemoveAccount: (String) -> Unit,
    onSubmit2fa: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            if (isSwitching) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
            }
            // The prompt and the list are exclusive, so the accounts cannot be touched while a
            // code is being asked for.
            if (twoFaState != null) {
                TwoFaPrompt(twoFaState, onSubmit2fa, onDismiss)
            } else {
                Text(
                    text = "Comptes",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(vertical = 8.dp),
                )
                for (account in accounts) {
                    // Matched by accountId; when activeAccountId is null no row counts as active,
                    // so every account can be selected and removed.
                    val active = account.accountId == activeAccountId
                    // The active row is never clickable, so selecting the current account never
                    // reaches onAccountSelected.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !active && !isSwitching) { onAccountSelected(account.accountId) }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        UserAvatar(username = account.username, imageUrl = account.profilePictureUrl, size = 40.dp)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(account.username, style = MaterialTheme.typography.bodyLarge)
                            // Only the first character is raised, e.g. a role of admin reads
                            // Admin; an empty role stays empty.
                            Text(
                                account.role.replaceFirstChar { it.uppercase() },
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // The active account cannot be removed, so it shows a check instead.
                        if (active) {
                            Icon(Icons.Default.Check, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                        } else {
                            // Removal goes straight to the callback, with no confirmation step in
                            // this sheet.
                            IconButton(onClick = { onRemoveAccount(account.accountId) }, enabled = !isSwitching) {
                                Icon(Icons.Outlined.Delete, contentDescription = "Supprimer", tint = MaterialTheme.colorScheme.error)
                            }
                        }
                    }
                }
                // The add row follows the accounts and, like them, ignores taps during a switch.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !isSwitching, onClick = onAddAccount)
                        .padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(40.dp).padding(8.dp))
                    Spacer(Modifier.width(12.dp))
                    Text("Ajouter un compte", style = MaterialTheme.typography.bodyLarge)
                }
            }
        }
    }
}

/**
 * Two-factor form for the account named in state: the code is kept locally and sent only on
 * Verify, while loading and error come from the caller's state. Back calls the function passed as
 * onBack, which the sheet wires to onDismiss.
 */
@Composable
private fun TwoFaPrompt(state: TwoFaState, onSubmit: (String) -> Unit, onBack: () -> Unit) {
    // Keyed on the account, so a prompt for another account starts empty.
    var code by remember(state.accountId) { mutableStateOf("") }
    Text(
        text = stringResource(R.string.login_2fa_title),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(vertical = 8.dp),
    )
    Text(state.username, style = MaterialTheme.typography.bodyLarge)
    Text(
        stringResource(R.string.login_2fa_hint),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Spacer(Modifier.height(12.dp))
    // Each keystroke is trimmed at both ends, so a pasted ' 123456 ' is kept as 123456, while
    // inner spaces stay. The field is locked while a check runs and shows an error whenever the
    // state carries one.
    OutlinedTextField(
        value = code,
        onValueChange = { code = it.trim() },
        label = { Text(stringResource(R.string.login_2fa_code)) },
        singleLine = true,
        enabled = !state.isLoading,
        isError = state.error != null,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.fillMaxWidth(),
    )
    state.error?.let {
        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
    Spacer(Modifier.height(12.dp))
    // Submits the current code as it stands; disabled while the code is blank or a check is
    // running, which also blocks a second tap during the request.
    Button(
        onClick = { onSubmit(code) },
        enabled = code.isNotBlank() && !state.isLoading,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The spinner replaces the label while loading, so both share the button's single content
        // slot.
        if (state.isLoading) {
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        } else {
            Text(stringResource(R.string.login_2fa_verify))
        }
    }
    // Disabled during a check, so this button cannot leave the prompt while the code is being
    // verified.
    TextButton(onClick = onBack, enabled = !state.isLoading, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.login_2fa_back))
    }
}
