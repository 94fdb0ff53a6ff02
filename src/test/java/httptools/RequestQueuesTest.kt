package httptools

import com.sun.net.httpserver.HttpServer
import com.telvavex.authenticator.context
import http.TimeoutPolicy
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RequestQueuesTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val hits = AtomicInteger()

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun timeoutIsRetriedWithLongerTimeout() {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            // The first answer comes after the first timeout, within the grown second one.
            if (hits.incrementAndGet() == 1) Thread.sleep(1_500)
            val answer = """{"ok": true}""".toByteArray()
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
        var result: JSONObject? = null
        val request = JsonBodyRequest(1, "http://127.0.0.1:${server.address.port}/", JSONObject(), { result = it }, null)
        request.setTimeoutPolicy(TimeoutPolicy(500, 1, 1f))

        RequestQueues.forContext(context).enqueue(request)
        for (i in 1..500) {
            if (result != null) break
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }

        assertEquals(true, result?.getBoolean("ok"))
        assertEquals(2, hits.get())
    }
}
