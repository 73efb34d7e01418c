/*
 * Binds the confirm action's inputs into a no-argument callback, so a button can trigger
 * onConfirmAction without holding the scope, API, group id or states itself.
 */
package com.m404.app.ui.groups

import android.content.Context
import androidx.compose.runtime.MutableState
import com.m404.app.data.api.ThreadApi
import kotlinx.coroutines.CoroutineScope

class GroupSettingsConfirmLambda(
    private val scope: CoroutineScope,
    private val state: MutableState<Boolean>,
    private val api: ThreadApi,
    private val groupId: String,
    private val onDone: () -> Unit,
    private val context: Context,
    private val state1: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        // Each call reuses the same captured values, and groupId stays fixed for this object's
        // lifetime.
        onConfirmAction(scope, state, api, groupId, onDone, context, state1)
    }
}
