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

    private fun setUploadingProfileImage(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    // ─── Profile photo crop result ────────────────────────────
    private fun onProfileCropResult(
        activity: MainActivity,
        scope: CoroutineScope,
        isCropping: MutableState<Boolean>,
        result: ActivityResult
    ) {
        // Only RESULT_OK carries a cropped image; RESULT_CANCELED is a user back-out and stays
        // silent, while any other code is reported as a failure.
        if (result.resultCode == Activity.RESULT_OK) {
            // From API 33 the typed getParcelableExtra overload is used; older releases only have
            // the untyped, deprecated one.
            val uri = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                result.data?.getParcelableExtra("result_uri", Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                result.data?.getParcelableExtra<Uri>("result_uri")
            }
            if (uri != null) {
                try {
                    // openInputStream can return null, which leaves bytes null and falls into the
                    // "cannot read" branch rather than throwing.
                    val inputStream = activity.contentResolver.openInputStream(uri)
                    // use closes the stream even if reading fails; the whole image is held in
                    // memory for the upload.
                    val bytes = inputStream?.use { it.readBytes() }
                    if (bytes != null && bytes.isNotEmpty()) {
                        // The millisecond timestamp keeps names distinct between successive
                        // uploads.
                        val fileName = "profile_${System.currentTimeMillis()}.jpeg"
                        // The flag is raised before launching so it is already true when the
                        // upload coroutine starts.
                        setUploadingProfileImage(isCropping, true)
                        scope.launch {
                            uploadProfileImage(bytes, fileName, isCropping, activity)
                        }
                    } else {
                        Toast.makeText(activity, "Impossible de lire l'image", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    // This catch covers only opening and reading the URI; exceptions inside the
                    // launched upload do not reach it.
                    Toast.makeText(activity, "Erreur: ${e.message}", Toast.LENGTH_SHORT).show()

                }
            } else {
                Toast.makeText(activity, "URI invalide", Toast.LENGTH_SHORT).show()

            }
        } else if (result.resultCode != Activity.RESULT_CANCELED) {
            Toast.makeText(activity, "Crop échoué: ${result.resultCode}", Toast.LENGTH_SHORT).show()

        }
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

    // ─── Splash shown while Tor is connecting ─────────────────
    @Composable
    private fun SplashScreen(torState: TorManager.TorState) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(
                    modifier = Modifier.size(48.dp),
                    color = MaterialTheme.colorScheme.primary
                )
                Spacer(modifier = Modifier.height(16.dp))
                // Only Bootstrapping carries a progress value to show; every other state falls
                // back to the generic connecting text.
                Text(
                    text = when (torState) {
                        is TorManager.TorState.Bootstrapping ->
                            getString(R.string.tor_bootstrapping, torState.progress)
                        else -> getString(R.string.tor_connecting)
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp
                )
            }
        }
    }

}
