/*
 * Provides composables for the new-message screen: a single-line search field, a centred spinner
 * and a bottom sheet for a user found by search. None of them hold state. The field shows the
 * value it is given, and the sheet only reads the UserPreviewDto and reports each choice through a
 * callback. The caller therefore decides what typing, clearing, dismissing, messaging and adding a
 * contact do.
 */
package com.m404.app.ui.messaging

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.m404.app.R
import com.m404.app.ui.components.UserAvatar
import com.m404.shared.model.UserPreviewDto

/** The search field of the new-message screen, with a clear button once something is typed. */
@Composable
fun M404Search(value: String, onValueChange: (String) -> Unit, placeholder: String, onClear: () -> Unit) {
    // The field is controlled: it shows value and reports edits through onValueChange. The clear
    // icon appears only when value is non-empty, and it calls onClear rather than onValueChange,
    // so the caller must empty value itself.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        placeholder = { Text(placeholder) },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
        trailingIcon = {
            if (value.isNotEmpty()) IconButton(onClick = onClear) { Icon(Icons.Filled.Close, contentDescription = null) }
        },
    )
}

/**
 * Fills the available width and centres the spinner in it; the height follows the spinner unless
 * modifier sets one.
 */
@Composable
fun LoadingIndicator(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

/** A found user's card: online state, send a message, add as contact, open the shop's page. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserProfileBottomSheet(
    user: UserPreviewDto,
    onDismiss: () -> Unit,
    onSendMessage: () -> Unit,
    onAddContact: () -> Unit,
    onViewPublicPage: () -> Unit,
    onProfileClick: (String) -> Unit,
) {
    // onDismissRequest fires when the sheet is dismissed by the user. None of the buttons below
    // call onDismiss, so closing after an action is left to the callbacks.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            UserAvatar(username = user.username, imageUrl = user.profilePictureUrl, size = 64.dp)
            Text(user.username, style = MaterialTheme.typography.titleLarge)
            // The status text depends on isOnline alone.
            Text(stringResource(if (user.isOnline) R.string.user_profile_online else R.string.user_profile_offline))
            Button(onClick = onSendMessage, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.user_profile_send_message))
            }
            // The add-contact button is hidden for users already marked as contacts.
            if (!user.isContact) {
                OutlinedButton(onClick = onAddContact, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.messaging_add_contact))
                }
            }
            // With a shop, the button shows the shop's name and calls onViewPublicPage, then
            // onProfileClick with the user's id, in that order. Without a shop no link is shown.
            user.shop?.let { shop ->
                TextButton(onClick = { onViewPublicPage(); onProfileClick(user.id) }) { Text(shop.name) }
            }
        }
    }
}
