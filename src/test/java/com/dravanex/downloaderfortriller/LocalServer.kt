package com.dravanex.downloaderfortriller

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * HTTPS on 127.0.0.1:443, where src/test/resources/hosts points the hosts that the code names, with
 * the certificate that the build made and the tests trust. Answers each path from [routes]; 404 else.
 */
class LocalServer(private val routes: Map<String, (HttpExchange) -> Unit>) : AutoCloseable {
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        // The same file and password serve as the clients' trust store and as the server's key
        // material, so clients accept the server's certificate.
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) }
        server.httpsConfigurator = HttpsConfigurator(tls)
        // Every path reaches this one handler, which looks up the route by the exact path without
        // its query and answers 404 when nothing matches. The exchange is closed after each
        // handler, so a response ends even when no body was written.
        server.createContext("/") { exchange ->
            (routes[exchange.requestURI.path] ?: status(404))(exchange)
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)

    companion object {
        fun body(bytes: ByteArray) = { exchange: HttpExchange ->
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }

        // A length of -1 sends the status with no body.
        fun status(code: Int) = { exchange: HttpExchange -> exchange.sendResponseHeaders(code, -1) }

        fun redirect(to: String) = { exchange: HttpExchange ->
            exchange.responseHeaders.add("Location", to)
            exchange.sendResponseHeaders(302, -1)
        }
    }
}
