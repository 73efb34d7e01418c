/*
 * Blocks on the process exit on the IO dispatcher and returns its exit code.
 */
package com.m404.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun waitForStop(process: Process): Int = withContext(Dispatchers.IO) {
    process.waitFor()
}
