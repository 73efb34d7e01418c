/*
 * Wraps an activity-result callback as an object that captures the scope, API, group id, context
 * and three boolean states, and passes them on each time a result arrives.
 */
package com.m404.app.ui.groups

import android.content.Context
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.m404.app.data.api.ThreadApi
import kotlinx.coroutines.CoroutineScope

class GroupSettingsActivityResultLambda(
    private val scope: CoroutineScope,
    private val state: MutableState<Boolean>,
    private val context: Context,
    private val api: ThreadApi,
    private val groupId: String,
    private val state1: MutableState<Boolean>,
    private val state2: MutableState<Boolean>
) : Function1<ActivityResult, Unit> {
    override fun invoke(result: ActivityResult) {
        // The incoming result is added as the last argument, after every captured value in
        // constructor order.
        handleActivityResult(scope, state, context, api, groupId, state1, state2, result)
    }
}
