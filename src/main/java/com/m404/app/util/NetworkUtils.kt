package com.m404.app.util

import android.net.Uri

import java.net.InetSocketAddress
import java.net.Proxy

/**
 * Network-related utility functions for Tor/SOCKS5 proxy support
 * and onion address detection.
 */
object NetworkUtils {

    /**
     * Create a SOCKS5 proxy pointing to the local Tor instance.
     *
     * @param port The SOCKS5 port (default: [Constants.TOR_SOCKS_PORT] = 9050).
     * @return A [java.net.Proxy] configured for SOCKS5.
     */
    fun createSocksProxy(port: Int = Constants.TOR_SOCKS_PORT): Proxy {
        // The host is always TOR_SOCKS_HOST, and only the port varies. An IP literal needs no DNS
        // lookup.
        return Proxy(
            Proxy.Type.SOCKS,
            InetSocketAddress(Constants.TOR_SOCKS_HOST, port)
        )
    }

    /**
     * Check whether a URL points to a Tor hidden service (.onion address).
     *
     * @param url The URL to check.
     * @return `true` if the URL's host ends with `.onion`, `false` otherwise.
     */
    fun isOnionUrl(url: String): Boolean {
        return try {
            val uri = Uri.parse(url)
            val host = uri.host
            // A relative or malformed URL has a null host and gives false. The check is
            // case-sensitive, so ".ONION" does not match.
            host?.endsWith(".onion") == true
        } catch (e: Exception) {
            false
        }
    }
}
