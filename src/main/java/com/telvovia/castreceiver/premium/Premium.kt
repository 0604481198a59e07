package com.telvovia.castreceiver.premium

import android.content.Context
import android.content.SharedPreferences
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

/** The premium entitlement: a cached [PremiumState] kept across restarts. */
object Premium {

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
    }
}
