package httptools

import http.HttpRequest
import org.json.JSONObject

/**
 * Sends a JSON body and hands the JSON response to the listener.
 */
class JsonBodyRequest(
    method: Int,
    url: String,
    private val body: JSONObject,
    private val listener: (JSONObject) -> Unit,
    private val errorListener: ((Exception) -> Unit)?
) : HttpRequest(method, url) {
    override val contentType = "application/json; charset=utf-8"

    override fun body(): ByteArray = body.toString().toByteArray(Charsets.UTF_8)

    override fun deliverResponse(response: String) {
        val json = try {
            JSONObject(response)
        } catch (e: Exception) {
            deliverError(e)
            return
        }
        listener(json)
    }

    override fun deliverError(error: Exception) {
        errorListener?.invoke(error)
    }
}
