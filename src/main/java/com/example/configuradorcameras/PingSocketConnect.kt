package com.example.configuradorcameras

import java.net.InetSocketAddress
import java.net.Socket

internal fun pingSocketConnect(host: String, port: Int) {
    // InetSocketAddress resolves the host name here, so lookup failures throw before any connect
    // attempt.
    InetSocketAddress(host, port).let { addr ->
        Socket().use { s -> s.connect(addr, 1_000) }
    }
}
