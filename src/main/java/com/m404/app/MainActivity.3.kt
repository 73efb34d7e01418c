package com.m404.app

import android.app.Activity
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.m404.app.security.PinManager
import com.m404.app.ui.sidebar.TwoFaState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private fun isMainScreenReady(state: MutableState<Boolean>): Boolean {
        return state.value
    }

    private fun isUploadingProfileImage(state: MutableState<Boolean>): Boolean {
        return state.value
    }



    private fun isAutoLoginVisible(state: MutableState<Boolean>): Boolean {
        return state.value
    }

    private fun setAutoLoginVisible(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun autoLoginCredentials(
        state: MutableState<PinManager.AutoLoginCredentials>
    ): PinManager.AutoLoginCredentials {
        return state.value
    }

    private fun isAutoLoginPending(state: MutableState<Boolean>): Boolean {
        return state.value
    }

    private fun isSettingsOpen(state: MutableState<Boolean>): Boolean {
        return state.value
    }

    private fun setSettingsOpen(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    /**
     * open() is a suspend call, so it needs a coroutine scope.
     */
    private fun openDrawer(scope: CoroutineScope, drawerState: DrawerState) {
        scope.launch { drawerState.open() }
    }

    private fun torState(state: MutableState<TorManager.TorState>): TorManager.TorState {
        return state.value
    }

    private fun isTorReady(state: MutableState<Boolean>): Boolean {
        return state.value
    }

    private fun isAccountSheetVisible(state: MutableState<Boolean>): Boolean {
        return state.value
    }

    private fun setAccountSheetVisible(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun isTwoFaVerifying(state: State<Boolean>): Boolean {
        return state.value
    }

    private fun twoFaState(state: MutableState<TwoFaState?>): TwoFaState? {
        return state.value
    }

    // ─── 2FA sign-in ───────────────────────────────────────────
    private fun onTwoFaCodeSubmitted(
        scope: CoroutineScope,
        twoFaState: MutableState<TwoFaState?>,
        activity: MainActivity,
        navController: NavHostController,
        showLoginSheet: MutableState<Boolean>,
        sheetExpanded: MutableState<Boolean>,
        code: String
    ) {
        // A code submitted with no pending 2FA challenge is ignored.
        val state = twoFaState(twoFaState) ?: return
        // The UI moves to loading and drops the previous error, but the coroutine receives the
        // state captured before this copy.
        setTwoFaState(twoFaState, state.copy(isLoading = true, error = null))
        scope.launch {
            mainScreenVerifyTwoFa(state, code, activity, navController, twoFaState, showLoginSheet, sheetExpanded)
        }
    }

    // Dismissal is ignored while a 2FA code is being verified
    private fun onTwoFaSheetDismissed(
        scope: CoroutineScope,
        isVerifying: State<Boolean>,
        showAccountSheet: MutableState<Boolean>,
        twoFaState: MutableState<TwoFaState?>
    ) {
        if (!isTwoFaVerifying(isVerifying)) {
            setAccountSheetVisible(showAccountSheet, false)
            // Checked before clearing so mainScreenClearTwoFa runs only when a challenge was
            // actually pending.
            val hadState = twoFaState(twoFaState) != null
            setTwoFaState(twoFaState, null)
            if (hadState) {
                scope.launch { mainScreenClearTwoFa() }
            }
        }
    }

    private fun onAccountSelected(
        scope: CoroutineScope,
        activity: MainActivity,
        navController: NavHostController,
        showLoginSheet: MutableState<Boolean>,
        sheetExpanded: MutableState<Boolean>,
        twoFaState: MutableState<TwoFaState?>,
        accountId: String
    ) {
        scope.launch {
            mainScreenSignIn(
                accountId, activity, navController, showLoginSheet, sheetExpanded, twoFaState)
        }
    }

    private fun onSignOutConfirmed(
        scope: CoroutineScope,
        showAccountSheet: MutableState<Boolean>,
        activity: MainActivity,
        navController: NavHostController,
        profileImageUri: MutableState<String?>
    ) {
        // The sheet is hidden synchronously, before the sign-out coroutine starts.
        setAccountSheetVisible(showAccountSheet, false)
        scope.launch {
            mainScreenSignOut(activity, navController, profileImageUri)
        }
    }


}