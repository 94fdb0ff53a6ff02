package httptools

import android.content.Context
import android.os.Handler
import http.HttpRequest
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.Executors

object RequestQueues {
    fun forContext(context: Context): RequestQueue = RequestQueue(Handler(context.mainLooper))
}

/**
 * Sends requests one after another off the main thread; answers come back on the main thread.
 */
class RequestQueue(private val mainHandler: Handler) {
    companion object {
        private val executor = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
    }

    fun enqueue(request: HttpRequest) {
        executor.execute {
            try {
                val response = sendWithRetries(request)
                mainHandler.post { request.deliverResponse(response) }
            } catch (e: Exception) {
                mainHandler.post { request.deliverError(e) }
            }
        }
    }

    private fun sendWithRetries(request: HttpRequest): String {
        var timeoutMs = request.policy.timeoutMs
        var retries = 0
        while (true) {
            try {
                return send(request, timeoutMs)
            } catch (e: SocketTimeoutException) {
                if (retries++ >= request.policy.maxRetries) throw e
                timeoutMs += (timeoutMs * request.policy.backoffMultiplier).toInt()
            }
        }
    }

    private fun send(request: HttpRequest, timeoutMs: Int): String {
        val connection = URL(request.url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            connection.requestMethod = if (request.method == HttpRequest.POST) "POST" else "GET"
            connection.setRequestProperty("Content-Type", request.contentType)
            connection.doOutput = true
            connection.outputStream.use { it.write(request.body()) }
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("HTTP $code from ${request.url}")
            return connection.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
        } finally {
            connection.disconnect()
        }
    }
}
