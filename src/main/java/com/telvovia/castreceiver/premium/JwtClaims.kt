package com.telvovia.castreceiver.premium

import android.util.Base64
import org.json.JSONObject

/** Pulls the `sub` claim out of a JWT payload (no signature verification). */
internal object JwtClaims {
    fun subject(jwt: String): String {
        // Throws IndexOutOfBoundsException if the token has no dot.
        val payload = jwt.split(".")[1]
        val json = String(
            Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP),
            Charsets.UTF_8,
        )
        // Throws JSONException when "sub" is absent.
        return JSONObject(json).getString("sub")
    }
}
