// Stand-in for the premium account and entitlement server, which the code names nowhere: a small HTTP
// server on this machine that Premium reaches through the castreceiver.accountServer setting. It makes
// pairings, links an account when a pairing's address is opened, and answers every entitlement
// question with "not active".
package accountserver

import android.util.Base64
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class AccountServerStandIn(port: Int) {

    private class PairingRecord(val secret: String, val expiresAt: Long, var uid: String? = null)

    private val pairings = ConcurrentHashMap<String, PairingRecord>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val base = "http://127.0.0.1:$port"

    init {
        server.createContext("/") { ex -> runCatching { handle(ex) }.onFailure { reply(ex, 500, "text/plain", it.toString()) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = ex.requestURI.query.orEmpty()
        when {
            ex.requestMethod == "POST" && path == "/pairings" -> {
                val code = (100000..999999).random().toString()
                val record = PairingRecord(UUID.randomUUID().toString(), System.currentTimeMillis() + 10 * 60_000)
                pairings[code] = record
                reply(ex, 200, "application/json", JSONObject().put("code", code).put("secret", record.secret)
                    .put("url", "$base/pair/$code").put("expiresAt", record.expiresAt).toString())
            }
            // Opening the pairing's address (as a browser would) links a new account.
            path.startsWith("/pair/") -> {
                val record = pairings[path.removePrefix("/pair/")] ?: return reply(ex, 404, "text/plain", "unknown code")
                record.uid = record.uid ?: "user-" + UUID.randomUUID().toString().take(8)
                reply(ex, 200, "text/html", "<p>Linked</p>")
            }
            path.startsWith("/pairings/") -> {
                val record = pairings[path.removePrefix("/pairings/")]
                if (record == null || "secret=${record.secret}" !in query) return reply(ex, 404, "text/plain", "unknown pairing")
                val uid = record.uid
                val body = if (uid == null) JSONObject().put("status", "pending")
                else JSONObject().put("status", "linked").put("token", token(uid)).put("email", "$uid@example.org")
                reply(ex, 200, "application/json", body.toString())
            }
            path == "/entitlement" -> reply(ex, 200, "application/json", JSONObject().put("active", false).toString())
            path == "/pay" -> reply(ex, 200, "text/html", "<p>Payment</p>")
            else -> reply(ex, 404, "text/plain", "not found")
        }
    }

    /** An unsigned token whose payload names the account. */
    private fun token(uid: String): String {
        fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        return b64("""{"alg":"none"}""") + "." + b64(JSONObject().put("sub", uid).toString()) + "."
    }

    private fun reply(ex: HttpExchange, code: Int, type: String, body: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
