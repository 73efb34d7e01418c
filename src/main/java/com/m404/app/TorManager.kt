/*
 * Runs a Tor binary from the app's native library directory as a child process and publishes its
 * lifecycle through a StateFlow of TorState values. start, restart, stop, ensureConnected and
 * onStartupFailure each cancel the current retryJob and launch a new coroutine on the IO scope, so
 * at most one sequence is stored there at a time. startWithRetry calls startInternal, which writes
 * a torrc, clears orphaned processes and spawns Tor. monitorBootstrap then reads Tor's output and
 * moves the state to Bootstrapping and Connected, or reports failure back into the retry loop.
 * Process death, stale lock and PID files, and dead circuits are handled by stopInternal, the
 * death monitor and waitForCircuitsReady.
 */
package com.m404.app

import android.content.Context
import android.util.Log
import com.m404.app.util.Constants
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

class TorManager private constructor(private val context: Context) {

    /**
     * Bootstrapping carries the percentage parsed from Tor's output. Error carries a reason that
     * startWithRetry logs and treats as a failed attempt.
     */
    sealed class TorState {
        data object Idle : TorState()
        data object Connecting : TorState()
        data object Reconnecting : TorState()
        data class Bootstrapping(val progress: Int) : TorState()
        data object Connected : TorState()
        data class Error(val message: String) : TorState()
    }

    /**
     * Internal so other classes in the module can set states directly. Outside callers observe
     * only the read-only state below.
     */
    internal val _state = MutableStateFlow<TorState>(TorState.Idle)
    val state: StateFlow<TorState> = _state.asStateFlow()

    private var torProcess: Process? = null
    private var monitorJob: Job? = null
    private var deathMonitorJob: Job? = null
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * The coroutine running the current start, stop or reconnect sequence. Each new sequence
     * cancels it, and most also join it before acting.
     */
    private var retryJob: Job? = null
    /**
     * While true, a failure only sets Error so the running startWithRetry loop counts it. While
     * false, onStartupFailure launches a new retry sequence itself.
     */
    private var isAutoRetrying = false
    /**
     * The Job that last entered startWithRetry. Only that Job may clear isAutoRetrying, so an
     * older, cancelled loop cannot reset the flag for a newer one.
     */
    private var retryOwner: Job? = null
    internal var retryAttempt = 0

    /**
     * This returns early only for Connecting, Bootstrapping and Connected. From Idle, Error or
     * Reconnecting it replaces any running sequence with a fresh one.
     */
    fun start() {
        val current = _state.value
        if (current is TorState.Connecting || current is TorState.Bootstrapping || current is TorState.Connected) {
            return
        }

        _state.value = TorState.Connecting
        val previous = retryJob
        previous?.cancel()
        retryJob = scope.launch {
            // The new sequence waits for the cancelled one to finish its finally block and
            // cleanup, so two sequences never spawn Tor at once.
            previous?.join()
            startWithRetry(isReconnect = false)
        }
    }

    /**
     * The state becomes Idle at once, while the process teardown runs in the background.
     */
    fun stop() {
        val previous = retryJob
        previous?.cancel()
        retryJob = null
        retryAttempt = 0
        isAutoRetrying = false
        _state.value = TorState.Idle
        retryJob = scope.launch {
            // NonCancellable lets the join and stopInternal finish even if a later call cancels
            // this job, so the process and PID file are always cleaned up.
            withContext(NonCancellable) {
                previous?.join()
                stopInternal()
            }
        }
    }

    /**
     * Unlike start, this has no early return, so it tears down and relaunches even when Tor is
     * already Connected.
     */
    fun restart() {
        _state.value = TorState.Connecting
        val previous = retryJob
        previous?.cancel()
        retryJob = scope.launch {
            previous?.join()
            stopInternal()
            startWithRetry(isReconnect = false)
        }
    }

    fun ensureConnected() {
        // Connected is checked in three steps: process alive, then SOCKS port accepting
        // connections, then a real request through the proxy. Connecting, Bootstrapping and
        // Reconnecting are left alone because a sequence is already running.
        when (val value = _state.value) {
            is TorState.Connected -> {
                retryJob?.cancel()
                retryJob = scope.launch {
                    val processAlive = isProcessAlive()
                    // The port check is skipped when the process is dead, which avoids a connect
                    // attempt that can take up to 3 s.
                    val portOpen = if (processAlive) isSocksPortOpen() else false
                    if (processAlive && portOpen) {
                        val circuitsOk = withContext(Dispatchers.IO) { probeOnionConnectivity() }
                        if (circuitsOk) {
                            Log.d(TAG, "ensureConnected: Tor is healthy (circuits verified)")
                            return@launch
                        }
                        Log.w(TAG, "ensureConnected: process alive but circuits dead, restarting")
                    } else {
                        Log.w(TAG, "ensureConnected: Tor connection lost, reconnecting")
                    }
                    _state.value = TorState.Reconnecting
                    stopInternal()
                    startWithRetry(isReconnect = true)
                }
            }
            is TorState.Error, is TorState.Idle -> {
                Log.w(TAG, "ensureConnected: state=$value, reconnecting")
                _state.value = TorState.Reconnecting
                val previous = retryJob
                previous?.cancel()
                retryJob = scope.launch {
                    previous?.join()
                    stopInternal()
                    startWithRetry(isReconnect = true)
                }
            }
            else -> { }
        }
    }

    /**
     * The monitors are cancelled and torProcess is cleared before the process is destroyed.
     * monitorProcessDeath then sees a different process and does not treat this exit as a crash.
     */
    private suspend fun stopInternal() {
        monitorJob?.cancel()
        monitorJob = null

        deathMonitorJob?.cancel()
        deathMonitorJob = null

        val process = torProcess
        torProcess = null

        // With no tracked process, this still deletes the lock and PID files, so a stop after an
        // app restart leaves a clean data directory.
        if (process == null) {
            cleanupLockFile()
            deletePidFile()
            return
        }

        process.destroy()

        // runInterruptible makes the blocking waitFor cancellable, so withTimeoutOrNull can
        // abandon it after 3 s. A null result means the process was still running.
        val exited = withTimeoutOrNull(3000L) {
            runInterruptible { process.waitFor() }
        }

        if (exited == null) {
            Log.w(TAG, "Tor did not exit after SIGTERM, forcing kill")
            process.destroyForcibly()
            withTimeoutOrNull(2000L) {
                runInterruptible { process.waitFor() }
            }
        }

        cleanupLockFile()
        deletePidFile()
    }

    /**
     * Removes the lock file Tor keeps in its DataDirectory. A leftover lock from a killed process
     * could otherwise stop the next Tor from using that directory.
     */
    private fun cleanupLockFile() {
        try {
            val lockFile = File(context.filesDir, "tor/data/lock")
            if (lockFile.exists()) {
                lockFile.delete()
                Log.d(TAG, "Cleaned up Tor lock file")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to clean up Tor lock file", e)
        }
    }

    /**
     * Polls every 200 ms until a connect to the SOCKS port fails. With the default 10000 ms that
     * is about 50 polls, although each poll can itself take up to 3 s.
     */
    private suspend fun waitForPortFree(maxWaitMs: Long = 10000L): Boolean {
        val deadline = System.currentTimeMillis() + maxWaitMs
        while (System.currentTimeMillis() < deadline) {
            if (!isSocksPortOpen()) return true
            kotlinx.coroutines.delay(200L)
        }
        Log.w(TAG, "Port $socksPort still bound after ${maxWaitMs}ms")
        return false
    }

    /**
     * Tries up to MAX_RETRY_ATTEMPTS launches. Each attempt waits up to 90 s for the state to
     * reach Connected or Error. The state is set to Error when every attempt is used up.
     */
    private suspend fun startWithRetry(isReconnect: Boolean) {
        retryAttempt = 0
        // The Job is recorded under the same lock that the finally block uses to check ownership.
        val self = currentCoroutineContext()[Job]
        synchronized(this) {
            retryOwner = self
            isAutoRetrying = true
        }
        try {
            while (retryAttempt < MAX_RETRY_ATTEMPTS) {
                retryAttempt++
                Log.d(TAG, "startWithRetry: attempt $retryAttempt/$MAX_RETRY_ATTEMPTS (reconnect=$isReconnect)")
                // The first attempt keeps the state set by the caller. Later attempts reset it so
                // observers see a retry in progress.
                if (retryAttempt > 1) {
                    _state.value = if (isReconnect) TorState.Reconnecting else TorState.Connecting
                }
                startInternal()
                kotlinx.coroutines.delay(500L)
                // Error is set by startInternal's catch, by a port conflict or by
                // onStartupFailure. A null result means neither state arrived within 90 s, and it
                // is logged as a timeout.
                val result = withTimeoutOrNull(90000L) {
                    _state.first { it is TorState.Connected || it is TorState.Error }
                }
                if (result is TorState.Connected) {
                    Log.d(TAG, "startWithRetry: connected on attempt $retryAttempt")
                    return
                }
                val message = (result as? TorState.Error)?.message ?: "Timeout waiting for Tor"
                Log.w(TAG, "startWithRetry: attempt $retryAttempt failed: $message")
                // No backoff or stop follows the last attempt. The code after the loop does the
                // final stopInternal instead.
                if (retryAttempt < MAX_RETRY_ATTEMPTS) {
                    val backoff = calculateBackoff(retryAttempt)
                    Log.d(TAG, "startWithRetry: waiting ${backoff}ms before retry")
                    stopInternal()
                    kotlinx.coroutines.delay(backoff)
                }
            }
            Log.e(TAG, "startWithRetry: all $MAX_RETRY_ATTEMPTS attempts exhausted")
            stopInternal()
            // An Error already set by the last attempt is kept, so its more specific reason stays
            // visible.
            if (_state.value !is TorState.Error) {
                _state.value = TorState.Error("Timeout waiting for Tor")
            }
        } finally {
            synchronized(this) {
                if (retryOwner === self) {
                    isAutoRetrying = false
                }
            }
        }
    }

    /**
     * Exponential delay capped at MAX_BACKOFF_MS. Attempts 1 to 4 give 1000, 2000, 4000 and 8000
     * ms. Attempt 6 would give 32000, which the cap reduces to 16000.
     */
    private fun calculateBackoff(attempt: Int): Long {
        val backoff = BACKOFF_MULTIPLIER.pow(attempt - 1).toLong() * INITIAL_BACKOFF_MS
        return minOf(backoff, MAX_BACKOFF_MS)
    }

    /**
     * Called when Tor exits before bootstrap, with isPostConnect false, or after reaching
     * Connected, with true. The flag decides whether the new sequence shows Reconnecting or
     * Connecting.
     */
    internal fun onStartupFailure(reason: String, isPostConnect: Boolean) {
        if (isAutoRetrying) {
            // Waking the waiting first call in startWithRetry is enough here, because that loop
            // already handles the retry.
            _state.value = TorState.Error(reason)
        } else {
            Log.w(TAG, "onStartupFailure: launching retry sequence (postConnect=$isPostConnect): $reason")
            _state.value = if (isPostConnect) TorState.Reconnecting else TorState.Connecting
            retryJob?.cancel()
            retryJob = scope.launch {
                stopInternal()
                startWithRetry(isReconnect = isPostConnect)
            }
        }
    }

    /**
     * Any exception here, for example a missing binary, becomes an Error state, which
     * startWithRetry counts as a failed attempt.
     */
    private suspend fun startInternal() {
        try {
            cleanupLockFile()

            // An open port before launch means another process still holds 9050. That could be Tor
            // left from an earlier app process, which the orphan cleanup looks for.
            if (isSocksPortOpen()) {
                Log.d(TAG, "Port $socksPort still in use, attempting orphan cleanup...")
                val orphanCleaned = killOrphanedTorProcess()
                if (!orphanCleaned) {
                    // If no orphan was killed, this waits up to 5 s for the port to free itself
                    // before giving up on this attempt.
                    if (!waitForPortFree(5000L)) {
                        _state.value = TorState.Error("Port $socksPort still in use after orphan cleanup")
                        return
                    }
                }
            }

            val torDir = File(context.filesDir, "tor")
            torDir.mkdirs()

            val torBinary = findTorBinary()
            val torrc = generateTorrc(torDir)

            val command = listOf(torBinary, "-f", torrc.absolutePath)

            Log.d(TAG, "Starting Tor from: $torBinary")

            val processBuilder = ProcessBuilder(command)
            processBuilder.directory(torDir)
            processBuilder.redirectErrorStream(true)
            // HOME points at the tor directory, and LD_LIBRARY_PATH lets the binary load shared
            // libraries shipped in the same native directory.
            processBuilder.environment()["HOME"] = torDir.absolutePath
            processBuilder.environment()["LD_LIBRARY_PATH"] = context.applicationInfo.nativeLibraryDir
            torProcess = processBuilder.start()

            // The PID file lets a later app process find and kill this Tor if the app dies without
            // calling stop.
            torProcess?.let { process ->
                val pid = getProcessPid(process)
                if (pid != null) {
                    writePidFile(pid)
                }
            }

            // Monitoring starts only after the process is stored, so the death monitor's identity
            // check compares against this process.
            monitorBootstrap(torProcess!!)

        } catch (e: Exception) {
            Log.e(TAG, "Failed to start Tor", e)
            _state.value = TorState.Error(e.message ?: "Unknown error")
        }
    }

    private fun isProcessAlive(): Boolean {
        return torProcess?.isAlive == true
    }

    /**
     * A plain TCP connect with a 3 s timeout. Success means something is listening on the port,
     * not that Tor's circuits work.
     */
    private fun isSocksPortOpen(): Boolean {
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress("127.0.0.1", socksPort), 3000)
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Returns true once a request through the proxy succeeds within timeoutMs. If Tor is Idle or
     * in Error, it first triggers a reconnect and waits for Connected, using part of the same
     * deadline.
     */
    suspend fun waitForCircuitsReady(timeoutMs: Long = 60000L): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs

        if (_state.value !is TorState.Connected) {
            if (_state.value is TorState.Idle || _state.value is TorState.Error) {
                ensureConnected()
            }
            val remaining = deadline - System.currentTimeMillis()
            if (remaining <= 0) return false
            val connected = withTimeoutOrNull(remaining) {
                state.first { it is TorState.Connected }
            }
            if (connected == null) {
                Log.w(TAG, "waitForCircuitsReady: timed out waiting for Connected state")
                return false
            }
        }

        // Measures how long probes have failed since Connected. It starts from this call, or from
        // the restart below, not from when Tor first connected.
        var lastConnectedAt = System.currentTimeMillis()
        var forceRestarted = false

        while (System.currentTimeMillis() < deadline) {
            val connected = withContext(Dispatchers.IO) {
                probeOnionConnectivity()
            }
            if (connected) {
                Log.d(TAG, "waitForCircuitsReady: circuits ready in ${System.currentTimeMillis() - lastConnectedAt}ms")
                return true
            }
            // Connected but no circuit works for a while: restart Tor once
            if (!forceRestarted && _state.value is TorState.Connected && (System.currentTimeMillis() - lastConnectedAt) > 15000L) {
                Log.w(TAG, "waitForCircuitsReady: circuits dead after 15s, forcing restart")
                // Allows only one forced restart per call. Later probe failures just keep polling
                // every 1.5 s until the deadline.
                forceRestarted = true
                _state.value = TorState.Reconnecting
                stopInternal()
                // startInternal is called directly instead of startWithRetry, so no retry loop
                // owns this restart. A bootstrap failure here goes through onStartupFailure.
                startInternal()
                val reconnectRemaining = deadline - System.currentTimeMillis()
                if (reconnectRemaining <= 0) return false
                val reconnected = withTimeoutOrNull(reconnectRemaining) {
                    state.first { it is TorState.Connected }
                }
                if (reconnected == null) {
                    return false
                }
                lastConnectedAt = System.currentTimeMillis()
            }
            kotlinx.coroutines.delay(1500L)
        }

        Log.w(TAG, "waitForCircuitsReady: timed out after ${timeoutMs}ms")
        return false
    }

    /**
     * Sends a HEAD request to Constants.BASE_URL through the local SOCKS proxy. Redirects are not
     * followed and any status from 200 to 499 counts as success, so a 301 or 404 still proves the
     * circuit carried a reply. A 5xx status or any exception returns false.
     */
    internal fun probeOnionConnectivity(): Boolean {
        return try {
            val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))
            val url = URL(Constants.BASE_URL)
            val client = url.openConnection(proxy) as HttpURLConnection
            // At most about 8 s to connect and 5 s to read, so one probe in waitForCircuitsReady's
            // loop is bounded.
            client.connectTimeout = 8000
            client.readTimeout = 5000
            client.requestMethod = "HEAD"
            client.instanceFollowRedirects = false
            try {
                client.connect()
                val code = client.responseCode
                Log.d(TAG, "probeOnionConnectivity: response code=$code")
                code in 200..499
            } finally {
                client.disconnect()
            }
        } catch (e: Exception) {
            Log.d(TAG, "probeOnionConnectivity: failed - ${e.javaClass.simpleName}: ${e.message}")
            false
        }
    }

    /**
     * Prefers libtor.so. Otherwise it takes the first executable entry whose name contains "tor".
     * If neither is found it throws with a directory listing, which startInternal turns into an
     * Error state.
     */
    private fun findTorBinary(): String {
        val nativeLibDir = context.applicationInfo.nativeLibraryDir
        val torFile = File(nativeLibDir, "libtor.so")
        Log.d(TAG, "Looking for native tor at: ${torFile.absolutePath} exists=${torFile.exists()}")
        if (torFile.exists() && torFile.canExecute()) {
            return torFile.absolutePath
        }
        val nativeDir = File(nativeLibDir)
        if (nativeDir.exists()) {
            val contents = nativeDir.listFiles()
            Log.d(TAG, "Native lib dir contents: ${contents?.map { it.name }}")
            val found = contents?.firstOrNull { it.name.contains("tor") && it.canExecute() }
            if (found != null) {
                Log.d(TAG, "Found tor binary: ${found.name}")
                return found.absolutePath
            }
        }
        throw RuntimeException(
            "Tor binary not found. nativeLibDir=$nativeLibDir, exists=${torFile.exists()}, canExec=${torFile.canExecute()}, dirContents=${File(nativeLibDir).listFiles()?.map { "${it.name}(exec=${it.canExecute()})" }}"
        )
    }

    /**
     * Rewrites the torrc on every launch. The SocksPort value here must match socksPort, which the
     * port checks and the proxy use.
     */
    private fun generateTorrc(torDir: File): File {
        val dataDir = File(torDir, "data").also { it.mkdirs() }
        val cacheDir = File(torDir, "cache").also { it.mkdirs() }
        val torrc = File(torDir, "torrc")

        val config = mutableListOf(
            "SocksPort 9050",
            "DataDirectory ${dataDir.absolutePath}",
            "CacheDirectory ${cacheDir.absolutePath}",
            "AvoidDiskWrites 1",
            "SafeLogging 1",
            "DisableNetwork 0"
        )

        val geoipFile = File(torDir, "geoip")
        val geoip6File = File(torDir, "geoip6")

        extractAssetIfExists("geoip", geoipFile)
        extractAssetIfExists("geoip6", geoip6File)

        // GeoIP lines are added only when the asset was extracted, so a build without those assets
        // still produces a valid config.
        if (geoipFile.exists()) config.add("GeoIPFile ${geoipFile.absolutePath}")
        if (geoip6File.exists()) config.add("GeoIPv6File ${geoip6File.absolutePath}")

        torrc.writeText(config.joinToString("\n"))
        Log.d(TAG, "Torrc generated: ${torrc.absolutePath}")
        return torrc
    }

    /**
     * An existing target file is never overwritten. A missing asset is logged and skipped, leaving
     * no file.
     */
    private fun extractAssetIfExists(assetName: String, targetFile: File) {
        if (targetFile.exists()) return
        try {
            context.assets.open(assetName).use { input ->
                targetFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            Log.d(TAG, "Extracted asset: $assetName")
        } catch (e: Exception) {
            Log.d(TAG, "Asset $assetName not found, skipping")
        }
    }

    /**
     * Reads Tor's combined stdout and stderr line by line until the stream ends. The stream ends
     * when the process exits or is destroyed.
     */
    private fun monitorBootstrap(process: Process) {
        monitorJob = scope.launch {
            var connected = false
            try {
                process.inputStream.bufferedReader().useLines { lines ->
                    for (line in lines) {
                        val progress = parseBootstrapProgress(line) ?: continue
                        // connected guards against later 100% lines, so Connected is set and the
                        // death monitor is started only once per process.
                        if (progress >= 100) {
                            if (!connected) {
                                connected = true
                                _state.value = TorState.Connected
                                monitorProcessDeath(process)
                            }
                        } else {
                            _state.value = TorState.Bootstrapping(progress)
                        }
                    }
                }
            } catch (_: IOException) {
                // The output stream closes when the process is destroyed
            }
            // isActive is false after stopInternal cancels this job, so an intentional stop does
            // not start a retry.
            if (!connected && isActive) {
                onStartupFailure("Tor exited before bootstrap completed", false)
            }
        }
    }

    /**
     * Blocks until the process exits, then reports a post-connect failure. stopInternal clears
     * torProcess before destroying, so its stops fail the identity check.
     */
    internal fun monitorProcessDeath(process: Process) {
        deathMonitorJob = scope.launch {
            runInterruptible { process.waitFor() }
            // Only react if the process was not stopped on purpose
            if (torProcess === process) {
                onStartupFailure("Tor process exited", true)
            }
        }
    }

    /**
     * Reads a private pid field of the Process implementation through reflection. It returns null
     * if the field is absent or the value is not positive.
     */
    private fun getProcessPid(process: Process): Int? {
        return try {
            val field = process.javaClass.getDeclaredField("pid")
            field.isAccessible = true
            val pid = field.getInt(process)
            if (pid > 0) pid else null
        } catch (e: Exception) {
            Log.w(TAG, "Failed to extract PID from process", e)
            null
        }
    }

    private fun writePidFile(pid: Int) {
        try {
            val pidFile = File(context.filesDir, PID_FILE_NAME)
            pidFile.parentFile?.mkdirs()
            pidFile.writeText(pid.toString())
            Log.d(TAG, "Wrote Tor PID $pid to ${pidFile.absolutePath}")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to write PID file", e)
        }
    }

    /**
     * Blank or non-numeric content gives null, the same as a missing file.
     */
    private fun readPidFile(): Int? {
        return try {
            val pidFile = File(context.filesDir, PID_FILE_NAME)
            if (pidFile.exists()) {
                pidFile.readText().trim().toIntOrNull()
            } else null
        } catch (e: Exception) {
            Log.w(TAG, "Failed to read PID file", e)
            null
        }
    }

    private fun deletePidFile() {
        try {
            val pidFile = File(context.filesDir, PID_FILE_NAME)
            if (pidFile.exists()) {
                pidFile.delete()
                Log.d(TAG, "Deleted Tor PID file")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to delete PID file", e)
        }
    }

    /**
     * /proc/<pid>/cmdline holds the arguments separated by NUL bytes. A substring match finds
     * libtor.so anywhere in the binary path or arguments.
     */
    private fun isTorProcess(pid: Int): Boolean {
        return try {
            val cmdlineFile = File("/proc/$pid/cmdline")
            if (!cmdlineFile.exists()) return false
            val cmdline = String(cmdlineFile.readBytes())
            cmdline.contains("libtor.so")
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Returns true whenever killProcess does not throw. It does not confirm that the process died.
     */
    private fun killProcessByPid(pid: Int): Boolean {
        return try {
            android.os.Process.killProcess(pid)
            Log.d(TAG, "Sent kill signal to PID $pid")
            true
        } catch (e: Exception) {
            Log.w(TAG, "Failed to kill PID $pid", e)
            false
        }
    }

    /**
     * The command line is checked first because the saved PID may have been reused by an unrelated
     * process. A non-Tor PID just causes the stale file to be deleted.
     */
    private fun killOrphanByPidFile(): Boolean {
        val savedPid = readPidFile() ?: return false
        Log.d(TAG, "Read saved PID $savedPid from PID file")
        if (!isTorProcess(savedPid)) {
            Log.d(TAG, "PID $savedPid is not a Tor process (stale PID file), skipping")
            deletePidFile()
            return false
        }
        Log.w(TAG, "Found orphaned Tor process at PID $savedPid, killing it")
        killProcessByPid(savedPid)
        deletePidFile()
        return true
    }

    /**
     * Scans every numeric /proc entry owned by this app's UID and kills each one running
     * libtor.so. It returns true if at least one was killed.
     */
    private fun killOrphansByProcScan(): Boolean {
        var killed = false
        val myUid = android.os.Process.myUid()
        try {
            val procDir = File("/proc")
            val pidDirs = procDir.listFiles { file ->
                file.isDirectory && file.name.all { it.isDigit() }
            } ?: return false

            for (pidDir in pidDirs) {
                val pid = pidDir.name.toIntOrNull() ?: continue
                try {
                    val statusFile = File(pidDir, "status")
                    if (!statusFile.exists()) continue
                    val uidLine = statusFile.readLines().firstOrNull { it.startsWith("Uid:") }
                    // The Uid: line is tab-separated. Index 1 is the real UID, for example
                    // "Uid:\t10123\t10123\t10123\t10123" gives 10123.
                    val uid = uidLine?.split("\t")?.getOrNull(1)?.trim()?.toIntOrNull() ?: continue
                    if (uid != myUid) continue
                } catch (_: Exception) {
                    continue
                }

                if (isTorProcess(pid)) {
                    Log.w(TAG, "Found orphaned Tor process at PID $pid via /proc scan, killing it")
                    killProcessByPid(pid)
                    killed = true
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to scan /proc for orphaned Tor processes", e)
        }
        return killed
    }

    private suspend fun killOrphanedTorProcess(): Boolean {
        // The /proc scan only runs when the PID file did not lead to a kill
        val killedByPidFile = killOrphanByPidFile()
        if (!killedByPidFile && !killOrphansByProcScan()) {
            return false
        }

        // A killed orphan may take a moment to release the port. The code checks after 500 ms,
        // then polls up to 3 s more.
        kotlinx.coroutines.delay(500L)
        if (!isSocksPortOpen()) {
            Log.d(TAG, "Port $socksPort freed after killing orphan")
            return true
        }
        return waitForPortFree(3000L)
    }

    companion object {
        private const val TAG = "TorManager"

        /**
         * For a line like "Bootstrapped 45% (loading_descriptors): Loading relay descriptors" the
         * group gives 45. Lines without a match return null and are skipped by monitorBootstrap.
         */
        private val BOOTSTRAP_REGEX = Regex("Bootstrapped\\s+(\\d+)%")
        fun parseBootstrapProgress(line: String): Int? {
            return BOOTSTRAP_REGEX.find(line)?.groupValues?.get(1)?.toIntOrNull()
        }
        private const val PID_FILE_NAME = "tor/tor.pid"

        private const val MAX_RETRY_ATTEMPTS = 5

        private const val BACKOFF_MULTIPLIER = 2.0

        private const val INITIAL_BACKOFF_MS = 1000L

        private const val MAX_BACKOFF_MS = 16000L

        @Volatile
        private var instance: TorManager? = null

        /**
         * Double-checked locking on the volatile field creates one instance per process.
         * applicationContext is stored, so no Activity is held.
         */
        fun getInstance(context: Context): TorManager {
            return instance ?: synchronized(this) {
                instance ?: TorManager(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * Fixed at 9050 to match the SocksPort written by generateTorrc.
     */
    val socksPort: Int get() = 9050
}
