package com.telvovia.castreceiver.premium

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.android.billingclient.api.BillingClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** The premium entitlement: a cached [PremiumState] kept across restarts. */
object Premium {

    /** The store's subscription product; its base plans are [Plan]'s. */
    private const val PRODUCT_ID = "premium"

    private lateinit var store: SharedPreferences

    private val _state = MutableStateFlow(PremiumState())
    val state: StateFlow<PremiumState> = _state.asStateFlow()

    /** Free use: each receive or send session runs this long without an active entitlement. */
    const val FREE_MINUTES_PER_SESSION = 15

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val sessions = HashMap<SessionKind, Job>()

    private val _freeMinutesLeft = MutableStateFlow<Map<SessionKind, Int>>(emptyMap())
    /** Minutes left per counted session; a kind is absent while none runs or the entitlement is active. */
    val freeMinutesLeft: StateFlow<Map<SessionKind, Int>> = _freeMinutesLeft.asStateFlow()

    private val _limitReached = MutableStateFlow(false)
    /** Set when a session's free minutes ran out, until the premium sheet has shown it. */
    val limitReached: StateFlow<Boolean> = _limitReached.asStateFlow()

    /** Counts a session's free minutes from now; when they run out [onLimit] ends the session. */
    fun startSession(kind: SessionKind, onLimit: () -> Unit) {
        if (sessions[kind]?.isActive == true || _state.value.isActiveNow()) return
        sessions[kind] = scope.launch {
            for (left in FREE_MINUTES_PER_SESSION downTo 1) {
                _freeMinutesLeft.update { it + (kind to left) }
                delay(60_000)
                if (_state.value.isActiveNow()) break
            }
            _freeMinutesLeft.update { it - kind }
            sessions.remove(kind)
            if (!_state.value.isActiveNow()) {
                _limitReached.value = true
                onLimit()
            }
        }
    }

    fun endSession(kind: SessionKind) {
        sessions.remove(kind)?.cancel()
        _freeMinutesLeft.update { it - kind }
    }

    fun limitShown() {
        _limitReached.value = false
    }

    fun init(context: Context) {
        store = context.applicationContext.getSharedPreferences("premium", Context.MODE_PRIVATE)
        _state.value = PremiumState(
            active = store.getBoolean("active", false),
            source = store.getString("source", null),
            plan = store.getString("plan", null),
            expiresAt = store.getLong("expires_at", -1L).takeIf { it >= 0 },
        )
        _account.value = store.getString("token", null)?.let { LinkedAccount(JwtClaims.subject(it), store.getString("email", null)) }
        // The store answers every purchase itself; only a refresh from the server changes the state.
        billing = BillingClient.newBuilder(context).setListener { _, _ -> scope.launch { runCatching { refresh() } } }.build()
    }

    private lateinit var billing: BillingClient

    private val _account = MutableStateFlow<LinkedAccount?>(null)
    val account: StateFlow<LinkedAccount?> = _account.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /** Whether the store sells here; null until the first refresh has asked it. */
    private val _playAvailable = MutableStateFlow<Boolean?>(null)
    val playAvailable: StateFlow<Boolean?> = _playAvailable.asStateFlow()

    private val _offers = MutableStateFlow<List<PlayOffer>>(emptyList())
    val offers: StateFlow<List<PlayOffer>> = _offers.asStateFlow()

    /** The account and entitlement server, from the castreceiver.accountServer setting; none means every call fails. */
    private val server: String? get() = System.getProperty("castreceiver.accountServer")

    val webPaymentUrl: String get() = "${server.orEmpty()}/pay"

    object accounts {
        /** Asks the server for a pairing and waits in the background for its address to be opened. */
        suspend fun startPairing(): Pairing = withContext(Dispatchers.IO) {
            val json = call("POST", "/pairings")
            Pairing(json.getString("code"), json.getString("secret"), json.getString("url"), json.getLong("expiresAt"))
                .also { pairing -> scope.launch(Dispatchers.IO) { awaitLink(pairing) } }
        }

        fun signOut() {
            store.edit().remove("token").remove("email").apply()
            _account.value = null
        }
    }

    private suspend fun awaitLink(pairing: Pairing) {
        while (System.currentTimeMillis() < pairing.expiresAt && _account.value == null) {
            delay(1_000)
            val json = runCatching { call("GET", "/pairings/${pairing.code}?secret=${pairing.secret}") }.getOrNull() ?: continue
            if (json.optString("status") != "linked") continue
            val token = json.getString("token")
            val email = json.optString("email").ifEmpty { null }
            store.edit().putString("token", token).putString("email", email).apply()
            _account.value = LinkedAccount(JwtClaims.subject(token), email)
            runCatching { refresh() }
        }
    }

    /** Asks the server for the entitlement and the store for its offers. */
    suspend fun refresh() = withContext(Dispatchers.IO) {
        _busy.value = true
        try {
            _offers.value = billing.queryProductDetails(PRODUCT_ID).flatMap { details ->
                details.subscriptionOfferDetails.mapNotNull { offer ->
                    Plan.entries.firstOrNull { it.basePlanId == offer.basePlanId }?.let { PlayOffer(it, offer.formattedPrice, details, offer.offerToken) }
                }
            }
            _playAvailable.value = _offers.value.isNotEmpty()
            val json = call("GET", "/entitlement")
            val fresh = PremiumState(json.optBoolean("active"), json.optString("source").ifEmpty { null },
                json.optString("plan").ifEmpty { null }, json.optLong("expiresAt", -1L).takeIf { it >= 0 })
            _state.value = fresh
            store.edit().putBoolean("active", fresh.active).putString("source", fresh.source).putString("plan", fresh.plan)
                .putLong("expires_at", fresh.expiresAt ?: -1L).apply()
        } finally {
            _busy.value = false
        }
    }

    /** Starts the store's purchase flow; the entitlement then comes from the server. */
    fun purchase(activity: Activity, offer: PlayOffer) {
        billing.launchBillingFlow(activity, offer.details, offer.offerToken)
    }

    private fun call(method: String, path: String): JSONObject {
        val base = server ?: throw IOException("No account server set")
        val conn = (URL(base + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 5_000
            readTimeout = 5_000
            store.getString("token", null)?.let { setRequestProperty("Authorization", "Bearer $it") }
        }
        if (conn.responseCode !in 200..299) throw HttpException(conn.responseCode, "$method $path")
        return JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
    }
}
