/*
 * Checks a remote version record against the build's version code and, when it is newer,
 * downloads, verifies and launches installation of an APK. Automatic checks show the offer dialog
 * themselves, while the manual check returns an UpdateCheckResult for the caller to present. Every
 * download goes through downloadAndInstall: a non-cancelable progress dialog, then
 * downloadApkWithRetry writing into the cache directory, then a SHA-256 comparison against the
 * record, then an Ed25519 check over that digest, and only then an install intent through
 * FileProvider. downloadJob is the shared handle the progress dialog's Cancel button uses to stop
 * whichever coroutine is running the download.
 */
package com.m404.app.security

import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.google.crypto.tink.subtle.Ed25519Verify
import com.m404.app.MainActivity
import com.m404.app.R
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.content.Intent
import androidx.lifecycle.lifecycleScope

/**
 * All dialogs, strings, the cache directory and the install intent come from this activity, so
 * every UI step is built on it.
 */
class UpdateManager(private val activity: MainActivity) {

    companion object {
        private const val TAG = "UpdateManager"
        private const val DOWNLOAD_BUFFER_SIZE = 65536  // 64KB
        private const val CONNECT_TIMEOUT_MS = 90000
        private const val READ_TIMEOUT_MS = 300000
        /**
         * Five attempts with doubling waits after each of the first four failures.
         */
        private const val MAX_RETRIES = 5
        private const val INITIAL_RETRY_DELAY_MS = 2000L
    }

    /**
     * Written by showUpdateDialog and again by downloadAndInstall; read only by the progress
     * dialog's Cancel button.
     */
    private var downloadJob: Job? = null

    /**
     * A null version record ends the check silently, and any exception is only logged, so the
     * automatic check never surfaces an error to the user.
     */
    suspend fun checkForUpdate() {
        try {
            val updateInfo = fetchVersionInfo() ?: return

            // 296 is the version code of this build
            if (updateInfo.versionCode > 296) {
                withContext(Dispatchers.Main) {
                    showUpdateDialog(updateInfo)
                }
            } else {
                Log.d(TAG, "App is up to date")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Update check failed", e)
        }
    }

    /**
     * Unlike checkForUpdate, failures come back as Error: a null record gives the localized check
     * error, and an exception gives its message or a generic fallback.
     */
    suspend fun checkForUpdateManual(): UpdateCheckResult {
        return try {
            val updateInfo = fetchVersionInfo()
                ?: return UpdateCheckResult.Error(activity.getString(R.string.update_check_error))

            if (updateInfo.versionCode > 296) {
                UpdateCheckResult.UpdateAvailable(updateInfo)
            } else {
                UpdateCheckResult.UpToDate
            }
        } catch (e: Exception) {
            Log.e(TAG, "Manual update check failed", e)
            UpdateCheckResult.Error(e.message ?: activity.getString(R.string.unknown_error))
        }
    }

    /**
     * Runs in the caller's coroutine, so downloadJob becomes the caller's Job and the Cancel
     * button cancels that coroutine.
     */
    suspend fun startDownload(updateInfo: UpdateInfo) {
        downloadAndInstall(updateInfo)
    }

    private suspend fun fetchVersionInfo(): UpdateInfo? {
        return withContext(Dispatchers.IO) {
            // The fully qualified name is needed because an unqualified call here would resolve to
            // this member and recurse.
            com.m404.app.security.fetchVersionInfo()
        }
    }

    internal fun showUpdateDialog(updateInfo: UpdateInfo) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.update_available)
            .setMessage(activity.getString(R.string.update_message, updateInfo.versionName))
            .setPositiveButton(R.string.update_download) { _, _ ->
                downloadJob = activity.lifecycleScope.launch(Dispatchers.Main) {
                    downloadAndInstall(updateInfo)
                }
            }
            .setNegativeButton(R.string.update_later, null)
            .show()
    }

    internal suspend fun downloadAndInstall(updateInfo: UpdateInfo) {
        // Recorded here so Cancel stops this exact coroutine no matter whether it was started from
        // the dialog or from startDownload.
        downloadJob = currentCoroutineContext()[Job]
        // Declared outside try as nullable vars because they are assigned inside the Main-thread
        // block and still needed by every failure and catch path to dismiss the dialog.
        var progressDialog: AlertDialog? = null
        var progressBar: ProgressBar? = null
        var progressText: TextView? = null
        try {
            // Show progress dialog
            withContext(Dispatchers.Main) {
                val dialogView = LayoutInflater.from(activity)
                    .inflate(R.layout.dialog_download_progress, null)
                progressBar = dialogView.findViewById(R.id.progressBar)
                progressText = dialogView.findViewById(R.id.progressText)

                // Not cancelable by back press or outside taps, so the only way out is the Cancel
                // button, which cancels the job and lands in the CancellationException branch.
                progressDialog = AlertDialog.Builder(activity)
                    .setTitle(R.string.update_downloading)
                    .setView(dialogView)
                    .setCancelable(false)
                    .setNegativeButton(R.string.cancel) { _, _ ->
                        downloadJob?.cancel()
                    }
                    .show()
            }

            // Step 1: Download with retry
            val apkFile = downloadApkWithRetry(updateInfo.apkSize) { downloaded, total ->
                activity.runOnUiThread {
                    if (total > 0) {
                        // Long arithmetic before toInt: 5,242,880 of 20,971,520 bytes gives
                        // 524,288,000 / 20,971,520 = 25.
                        val progress = (downloaded * 100 / total).toInt()
                        progressBar?.progress = progress
                        val downloadedMB = downloaded / (1024.0 * 1024.0)
                        val totalMB = total / (1024.0 * 1024.0)
                        progressText?.text = String.format("%.1f / %.1f MB (%d%%)", downloadedMB, totalMB, progress)
                    } else {
                        // A total of zero or less means the size is unknown, so only the
                        // downloaded amount is shown and the bar is left as is.
                        val downloadedMB = downloaded / (1024.0 * 1024.0)
                        progressText?.text = String.format("%.1f MB", downloadedMB)
                    }
                }
            } ?: run {
                // Null means every retry failed; downloadApkWithRetry has already deleted the
                // partial file.
                withContext(Dispatchers.Main) {
                    progressDialog?.dismiss()
                }
                showErrorOnUi(R.string.update_failed)
                return
            }

            // Step 2: SHA-256 verification (quick integrity sanity check)
            val actualSha256 = withContext(Dispatchers.IO) { computeSha256(apkFile) }
            // Plain string equality, so the expected value must be lowercase hex like
            // computeSha256's output; an uppercase digest would be rejected.
            if (actualSha256 != updateInfo.apkSha256) {
                Log.e(TAG, "SHA-256 mismatch: expected=${updateInfo.apkSha256}, got=$actualSha256")
                apkFile.delete()
                withContext(Dispatchers.Main) {
                    progressDialog?.dismiss()
                }
                showErrorOnUi(R.string.update_verification_failed)
                return
            }

            // Step 3: Ed25519 signature verification — only here do we accept the APK
            if (!verifyEd25519Signature(actualSha256, updateInfo.signature)) {
                Log.e(TAG, "Ed25519 signature verification failed")
                apkFile.delete()
                withContext(Dispatchers.Main) {
                    progressDialog?.dismiss()
                }
                showErrorOnUi(R.string.update_verification_failed)
                return
            }

            // Step 4: Install (only reached if both SHA-256 and Ed25519 passed)
            withContext(Dispatchers.Main) {
                progressDialog?.dismiss()
                installApk(apkFile)
            }

        } catch (e: CancellationException) {
            // Caught before the general Exception branch so a user cancel only dismisses the
            // dialog and shows no failure message.
            Log.d(TAG, "Download cancelled by user")
            withContext(Dispatchers.Main) {
                progressDialog?.dismiss()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Download and install failed", e)
            withContext(Dispatchers.Main) {
                progressDialog?.dismiss()
            }
            showErrorOnUi(R.string.update_failed)
        }
    }

    // ── Download with retry once we know expected size ───────────────────────

    private suspend fun downloadApkWithRetry(
        expectedSize: Long,
        onProgress: (bytesRead: Long, totalSize: Long) -> Unit
    ): File? {
        // A single fixed path, so every download reuses and overwrites the same update.apk.
        val updateDir = File(activity.cacheDir, "updates")
        updateDir.mkdirs()
        val apkFile = File(updateDir, "update.apk")
        
        // Always start with a fresh download - delete any stale partial
        if (apkFile.exists()) {
            Log.d(TAG, "Deleting stale cached APK before new download")
            apkFile.delete()
        }

        for (attempt in 0 until MAX_RETRIES) {
            // Always 0 on the first attempt after the deletion above; later attempts pass the
            // length the failed attempt left on disk.
            val existingBytes = if (apkFile.exists()) apkFile.length() else 0L
            Log.d(TAG, "Download attempt ${attempt + 1}/$MAX_RETRIES, existing bytes: $existingBytes")

            val success = downloadApk(apkFile, existingBytes, expectedSize, onProgress)
            if (success) return apkFile

            if (attempt < MAX_RETRIES - 1) {
                // Waits 2000, 4000, 8000 and 16000 ms after attempts one to four; no wait follows
                // the fifth.
                val delay = INITIAL_RETRY_DELAY_MS * (1L shl attempt)  // exponential backoff
                Log.w(TAG, "Download failed, retrying in ${delay}ms (attempt ${attempt + 1})")
                delay(delay)
            }
        }

        Log.e(TAG, "All $MAX_RETRIES download attempts failed, removing partial file")
        apkFile.delete()
        return null
    }

    /**
     * Downloads APK bytes into [apkFile], starting after [existingBytes].
     * Returns true on success.
     */
    private suspend fun downloadApk(
        apkFile: File,
        existingBytes: Long,
        expectedSize: Long,
        onProgress: (bytesRead: Long, totalSize: Long) -> Unit
    ): Boolean {
        return withContext(Dispatchers.IO) {
            // The argument order differs from this member's parameters, so the call resolves to
            // the package-level downloadApk instead of recursing.
            downloadApk(existingBytes, expectedSize, apkFile, onProgress)
        }
    }

    // ── Verification helpers ──────────────────────────────────────────────────

    fun computeSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { fis ->
            val buffer = ByteArray(8192)
            var bytesRead: Int
            while (fis.read(buffer).also { bytesRead = it } != -1) {
                digest.update(buffer, 0, bytesRead)
            }
        }
        // Each byte becomes two lowercase hex digits, with negative bytes taken as unsigned (-1
        // gives "ff"), yielding a 64-character string.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun verifyEd25519Signature(sha256Hex: String, signatureBase64: String): Boolean {
        return try {
            // The verifying public key is a fixed literal, so a different signing key needs a
            // change here.
            val publicKeyBytes = Base64.decode("E7h0n1c2qjXvf+xWU18nWXUS80tZEgkIg1QN7r9tS6Y=", Base64.DEFAULT)
            val signatureBytes = Base64.decode(signatureBase64, Base64.DEFAULT)
            // The signed message is the UTF-8 text of the hex digest, not the 32 raw digest bytes,
            // so the signer must sign that same hex string.
            val messageBytes = sha256Hex.toByteArray(Charsets.UTF_8)

            val verifier = Ed25519Verify(publicKeyBytes)
            // verify throws on a bad signature instead of returning false, so reaching true means
            // it matched; any decode, key or verify exception yields false.
            verifier.verify(signatureBytes, messageBytes)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Ed25519 verification error", e)
            false
        }
    }

    internal fun installApk(apkFile: File) {
        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws.
        val apkUri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            apkFile
        )

        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            // The read grant lets the package installer open the content URI, and NEW_TASK starts
            // it in its own task.
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        activity.startActivity(intent)
    }

    /**
     * Switches to Main itself so callers on any dispatcher can report failures.
     */
    private suspend fun showErrorOnUi(messageResId: Int) {
        withContext(Dispatchers.Main) {
            AlertDialog.Builder(activity)
                .setTitle(R.string.update_failed)
                .setMessage(messageResId)
                .setPositiveButton(R.string.ok, null)
                .show()
        }
    }

    /**
     * apkSha256 is compared to a lowercase hex digest and signature is Base64 over that hex text;
     * apkSize is passed on as the expected download size.
     */
    data class UpdateInfo(
        val versionCode: Int,
        val versionName: String,
        val apkSha256: String,
        val signature: String,
        val changelog: String,
        val apkSize: Long
    )

    /**
     * Only checkForUpdateManual produces these; Error carries a ready-to-show message.
     */
    sealed class UpdateCheckResult {
        data class UpdateAvailable(val info: UpdateInfo) : UpdateCheckResult()
        data object UpToDate : UpdateCheckResult()
        data class Error(val message: String) : UpdateCheckResult()
    }
}
