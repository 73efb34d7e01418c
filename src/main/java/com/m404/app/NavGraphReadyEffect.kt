/*
 * A suspend callback that, when run, sets the shared navGraphReady flag to true.
 */
package com.m404.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class NavGraphReadyEffect(
    private val navGraphReady: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        navGraphReady.value = true
    }
}
