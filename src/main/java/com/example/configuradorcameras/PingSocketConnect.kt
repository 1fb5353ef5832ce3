/*
 * Checks reachability by opening and then closing a TCP connection, reporting failure only by
 * throwing.
 */
package com.example.configuradorcameras

import java.net.InetSocketAddress
import java.net.Socket

internal fun pingSocketConnect(host: String, port: Int) {
    InetSocketAddress(host, port).let { address ->
        Socket().use { socket -> socket.connect(address, 1_000) }
    }
}
