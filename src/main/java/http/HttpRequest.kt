package http

/**
 * The base type of a request: what a queue sends, and where the answer goes.
 */
abstract class HttpRequest(val method: Int, val url: String) {
    companion object {
        const val POST = 1
    }

    var policy = TimeoutPolicy(15_000, 0, 1f)
        private set

    fun setTimeoutPolicy(policy: TimeoutPolicy) {
        this.policy = policy
    }

    abstract val contentType: String

    abstract fun body(): ByteArray

    /** Called on the main thread with the response's text. */
    abstract fun deliverResponse(response: String)

    /** Called on the main thread when the request failed. */
    abstract fun deliverError(error: Exception)
}
