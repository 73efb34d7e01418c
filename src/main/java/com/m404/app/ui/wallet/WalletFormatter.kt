/*
 * Turns wallet amounts, rates and transaction ids into display strings with French number symbols.
 * Each call builds its own DecimalFormat, and the shared symbols object is only read.
 */
package com.m404.app.ui.wallet

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

object WalletFormatter {

    private val frSymbols = DecimalFormatSymbols(Locale.FRANCE)

    fun formatCrypto(amount: Double, decimals: Int = 8): String {
        // Always prints exactly the requested number of decimals. For example, with 8 decimals 0.5
        // gives "0,50000000".
        val pattern = "0." + "0".repeat(decimals)
        val fmt = DecimalFormat(pattern, frSymbols)
        return fmt.format(amount)
    }

    fun formatEur(amount: Double): String {
        val fmt = DecimalFormat("#,##0.00", frSymbols)
        return fmt.format(amount)
    }

    fun formatRate(rate: Double): String {
        val fmt = DecimalFormat("#,##0.00", frSymbols)
        return fmt.format(rate)
    }

    fun truncateTxid(txid: String?, maxLen: Int = 16): String {
        if (txid.isNullOrEmpty()) return ""
        if (txid.length <= maxLen) return txid
        // For example, a 20-character id with maxLen 16 shows 8 characters, then "...", then 8. An
        // odd maxLen of 15 keeps 7 on each side.
        val half = maxLen / 2
        return "${txid.take(half)}...${txid.takeLast(half)}"
    }
}
