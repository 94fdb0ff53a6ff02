/*
 * Handles taps on the Confirm and Reject notification actions. It dismisses notification 200,
 * clears the saved push data, and reads the stored secret and userId. It then signs the decision
 * with HMAC-SHA512 keyed by the secret and POSTs it with Volley to BASE_URL or a fixed default
 * host. Two-factor payloads go to two-factor-request-processed, and all others go to
 * mobile-app/confirm. Responses are ignored and no error listener is set.
 */
package com.telvavex.authenticator.push_notifications_service

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import storage.SecureStorage
import storage.Settings

class NotificationActionReceiver : BroadcastReceiver() {
    companion object {
        /**
         * Used as the success listener for the mobile-app/confirm request, for both accept and
         * deny.
         */
        private fun onDenyProcessed(json: JSONObject) {
            // Response is ignored
        }

        private fun onTwoFactorProcessed(json: JSONObject) {
            // Response is ignored
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        val notificationManager: NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager;
        // Cancelled first, so the notification disappears even if the method returns early below.
        notificationManager.cancel(200);

        if (intent === null) {
            return;
        }

        val sharedPrefs = SecureStorage(context)
        val settings = Settings(context)

        // Clean saved push data
        settings.remove("push_data_reason")
        settings.remove("push_data_request_id")
        settings.remove("push_data_type")
        settings.remove("push_data_body")

        val secret = sharedPrefs.read("com.telvavex.authenticator.secret");
        val userId = sharedPrefs.read("com.telvavex.authenticator.userId");

        val isConfirmed = intent.getBooleanExtra("is_confirmed", false);
        // If the extra is missing, casting null to a non-null HashMap throws.
        val data = intent.getSerializableExtra("push_data") as HashMap<String, String>;
        Log.d("NotificationActionReceiver", "background confirmation...")

        // Without stored credentials nothing can be signed, so no request is sent.
        if (secret === null || userId === null) {
            return;
        }

        val url: String;
        val request: Request<JSONObject>

        if (data.containsKey("type")) {
            val rawJSON = data.get("type") ?: "";
            val parsedJSON = JSONObject(rawJSON);

            // This uses the same filter as the messaging service: other type values, or isInvalid
            // not equal to boolean false, send nothing.
            if (parsedJSON.get("value") != "two-factor-confirmation-request" || parsedJSON.get("isInvalid") != false) {
                return;
            }

            val rawBodyJSON = data.get("body") ?: "";
            val parsedBodyJSON = JSONObject(rawBodyJSON);

            val requestId = if (parsedBodyJSON.has("requestId")) parsedBodyJSON.get("requestId").toString() else "";
            val hash = if (parsedBodyJSON.has("hash")) parsedBodyJSON.get("hash").toString() else "";
            val validUntil = if (parsedBodyJSON.has("validUntil")) parsedBodyJSON.get("validUntil").toString() else "";

            // Example: userId u1, requestId r9, hash h, validUntil 100, confirmed gives
            // "u1.r9.h.100.accept". Missing body fields become empty segments.
            val signatureInput = "$userId.$requestId.$hash.$validUntil.${if(!isConfirmed) "revoke" else "accept"}"
            val sha512Hmac = Mac.getInstance("HmacSHA512")
            val secretKey = SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA512")
            sha512Hmac.init(secretKey)
            val signature = sha512Hmac.doFinal(signatureInput.toByteArray(Charsets.UTF_8))
            // Each of the 64 HMAC bytes becomes two lowercase hex digits, giving 128 characters.
            val code = signature.joinToString("") { "%02x".format(it) }

            val host = settings.getString("BASE_URL");
            // BASE_URL is expected to end with a slash, because the path is appended directly.
            url = (host ?: "https://portal.service.example/") + "api/v1/two-factor-request-processed";

            val params = JSONObject()
            params.put("userId", userId)
            params.put("requestId", requestId)
            params.put("hash", hash)
            params.put("validUntil", validUntil)
            params.put("sig", code)
            params.put("accept", isConfirmed)

            request = JsonObjectRequest(
                Request.Method.POST,
                url,
                params,
                { json: JSONObject -> onTwoFactorProcessed(json) },
                null
            )
        } else {
            // A payload without a requestId cannot be answered, so the method returns.
            val requestId = data.get("requestId") ?: return;

            // Example: requestId r9 signs "r9" when confirmed and "r9:deny" when rejected. The
            // deny flag sent below matches this.
            val signatureInput = if (isConfirmed) requestId else "$requestId:deny"
            val sha512Hmac = Mac.getInstance("HmacSHA512")
            val secretKey = SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA512")
            sha512Hmac.init(secretKey)
            val signature = sha512Hmac.doFinal(signatureInput.toByteArray(Charsets.UTF_8))
            val code = signature.joinToString("") { "%02x".format(it) }

            val host = settings.getString("BASE_URL");
            url = (host ?: "https://portal.service.example/") + "api/v1/mobile-app/confirm";

            val params = JSONObject()
            params.put("userId", userId)
            params.put("requestId", requestId)
            params.put("deny", !isConfirmed)
            params.put("code", code)

            request = JsonObjectRequest(
                Request.Method.POST,
                url,
                params,
                { json: JSONObject -> onDenyProcessed(json) },
                null
            )
        }

        // Sets a 15-second timeout per attempt and keeps Volley's default retry count and backoff
        // multiplier.
        request.setRetryPolicy(
            DefaultRetryPolicy(
                15_000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        );

        val queue = Volley.newRequestQueue(context)
        queue.add(request)
    }
}
