/*
 * Renders the unified messaging screen as a navigation destination, mapping each user action to
 * either a back-stack pop or a route push. Profile navigation packs a user's id, name, picture,
 * online flag and last-seen text into the path and query of a single route.
 */
package com.m404.app

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.messaging.UnifiedMessagingScreen
import java.net.URLEncoder

internal class UnifiedMessagingDestination(
    private val navCtrl: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Every callback here is remembered against navCtrl, so recompositions pass the screen the
        // same instances.
        val onThreadClick: (String) -> Unit = remember(navCtrl) {
            { threadId: String ->
                navCtrl.navigate("thread/$threadId")
            }
        }
        val onBack: () -> Unit = remember(navCtrl) {
            { navCtrl.popBackStack() }
        }
        val onNewMessage: () -> Unit = remember(navCtrl) {
            { navCtrl.navigate("messages/new") }
        }
        val onCreateGroup: () -> Unit = remember(navCtrl) {
            { navCtrl.navigate("groups/create") }
        }
        val onAddressBook: () -> Unit = remember(navCtrl) {
            { navCtrl.navigate("address-book") }
        }
        val onMessagingSettings: () -> Unit = remember(navCtrl) {
            { navCtrl.navigate("settings/messaging") }
        }
        val onUserProfile: (String, String, String?, Boolean, String?) -> Unit = remember(navCtrl) {
            { userId: String, username: String, picture: String?, online: Boolean, lastSeen: String? ->
                val encodedPicture = URLEncoder.encode(picture ?: "", "UTF-8")
                // Null values are sent as empty strings. URLEncoder applies form encoding, so "a/b
                // c" becomes "a%2Fb+c".
                val encodedLastSeen = URLEncoder.encode(lastSeen ?: "", "UTF-8")
                // Uri.encode keeps the username to one path segment and encodes spaces as %20, so
                // "Ann Lee" gives "Ann%20Lee". The online flag appears in the query as true or
                // false.
                navCtrl.navigate("user-profile/$userId/${Uri.encode(username)}?picture=$encodedPicture&online=$online&lastSeen=$encodedLastSeen")
            }
        }

        UnifiedMessagingScreen(
            onThreadClick = onThreadClick,
            onBack = onBack,
            onNewMessage = onNewMessage,
            onCreateGroup = onCreateGroup,
            onAddressBook = onAddressBook,
            onMessagingSettings = onMessagingSettings,
            onUserProfile = onUserProfile
        )
    }
}
