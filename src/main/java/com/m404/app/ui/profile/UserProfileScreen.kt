/*
 * Shows another user's profile from its parameters alone, with no state or loading of its own. The
 * top bar carries the username and a back button. The body holds a profile card built from the
 * picture and presence fields, and a full-width button that calls onNavigateToConversation.
 */
package com.m404.app.ui.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Another user's card (avatar, name, online state), opened from a conversation, with "send a message". */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserProfileScreen(
    userId: String,
    username: String,
    profilePicture: String?,
    isOnline: Boolean,
    lastSeen: String?,
    onNavigateBack: () -> Unit,
    onNavigateToConversation: () -> Unit,
) {
    // The title is the username as passed in.
    Scaffold(
        topBar = {
            TopAppBar(title = { Text(username) }, navigationIcon = { IconButton(onClick = onNavigateBack, content = `lambda-1`) })
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The card gets the presence fields exactly as passed; lastSeen and profilePicture may
            // be null.
            UserProfileCardContent(username, profilePicture, isOnline, lastSeen)
            Button(
                onClick = onNavigateToConversation,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                content = `lambda-2`
            )
        }
    }
}
