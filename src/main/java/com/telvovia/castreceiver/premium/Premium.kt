package com.telvovia.castreceiver.premium

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The premium entitlement: a cached [PremiumState] kept across restarts. */
object Premium {

    private lateinit var store: SharedPreferences

    private val _state = MutableStateFlow(PremiumState())
    val state: StateFlow<PremiumState> = _state.asStateFlow()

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
