/*
 * Turns a chosen search result into a call to onUserSelected. The constructor captures the scope,
 * API, group id, context, a text string and six boolean states, and invoke adds the selected
 * UserSearchItem as the last argument.
 */
package com.m404.app.ui.groups

import android.content.Context
import androidx.compose.runtime.MutableState
import com.m404.app.data.api.ThreadApi
import com.m404.shared.model.UserSearchItem
import kotlinx.coroutines.CoroutineScope

class GroupSettingsUserSearchLambda(
    private val scope: CoroutineScope,
    private val api: ThreadApi,
    private val groupId: String,
    private val state: MutableState<Boolean>,
    private val state1: MutableState<Boolean>,
    private val state2: MutableState<Boolean>,
    private val context: Context,
    private val state3: MutableState<Boolean>,
    private val state4: MutableState<Boolean>,
    private val text: String,
    private val state5: MutableState<Boolean>
) : Function1<UserSearchItem, Unit> {
    override fun invoke(user: UserSearchItem) {
        // text is a String copied in at construction, so later edits to the field it came from are
        // not seen by this instance.
        onUserSelected(scope, api, groupId, state, state1, state2, context, state3, state4, text, state5, user)
    }
}
