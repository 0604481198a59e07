/*
 * Holds the receiver's settings in one private SharedPreferences file. The device id and name have
 * their own getters; the device id is generated and stored on its first read. Each on/off setting
 * is a delegated property backed by one boolean key with its own default. Every write goes through
 * apply(), so the file is written in the background, and reads in this process see the new value
 * at once.
 */
package com.telvovia.castreceiver.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

import com.telvovia.castreceiver.R

/** The receiver's settings, kept in SharedPreferences. */
class ReceiverPreferences(context: Context) {

    private val sp: SharedPreferences =
        context.getSharedPreferences("receiver_prefs", Context.MODE_PRIVATE)

    /**
     * Read once at construction, so the fallback name uses the locale the context had at that
     * moment.
     */
    private val defaultName = context.getString(R.string.app_name)

    /** Stable hex id without dashes (32 chars): UDN, mDNS host name, MAC and serial derive from it. */
    val deviceId: String
        get() = sp.getString(KEY_DEVICE_ID, null) ?: UUID.randomUUID().toString().replace("-", "")
            .also { sp.edit().putString(KEY_DEVICE_ID, it).apply() }

    /** The name the receivers announce; the user can rename it. */
    var deviceName: String
        get() = sp.getString(KEY_DEVICE_NAME, null)?.takeIf { it.isNotBlank() } ?: defaultName
        set(value) = sp.edit().putString(KEY_DEVICE_NAME, value.trim()).apply()

    var castEnabled by flag("cast_enabled", true)
    var airPlayEnabled by flag("airplay_enabled", true)
    var dlnaEnabled by flag("dlna_enabled", true)
    var miracastEnabled by flag("miracast_enabled", true)
    var widiEnabled by flag("widi_enabled", false)
    var clickShareEnabled by flag("clickshare_enabled", true)
    var presentationEnabled by flag("presentation_enabled", true)
    var preferOfficialGms by flag("prefer_official_gms", true)
    var drmEnabled by flag("drm_enabled", true)
    var autoStart by flag("auto_start", false)
    var keepScreenOn by flag("keep_screen_on", true)
    var onboardingDone by flag("onboarding_done", false)

    /**
     * The delegate reads the key on every access, so writes to the same key from elsewhere show
     * up. The default applies only while the key is unset.
     */
    private fun flag(key: String, default: Boolean) = object : ReadWriteProperty<Any?, Boolean> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = sp.getBoolean(key, default)
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) =
            sp.edit().putBoolean(key, value).apply()
    }

    private companion object {
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_DEVICE_NAME = "device_name"
    }
}
