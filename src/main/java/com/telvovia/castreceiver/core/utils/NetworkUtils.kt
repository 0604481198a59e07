package com.telvovia.castreceiver.core.utils

import android.content.Context
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

/**
 * This device's address on the local network, which the receivers announce and the sender's media server puts
 * into its URLs.
 *
 * The system property `castreceiver.localIp` (runs and tests set it to 127.0.0.1) pins that address and takes the
 * place of the multicast groups, so that nothing leaves this machine.
 */
object NetworkUtils {

    private val pinnedIp: String? get() = System.getProperty("castreceiver.localIp")

    /** The multicast [group] to join or send to, or the pinned address. */
    fun multicastGroup(group: String): String = pinnedIp ?: group

    /** The IPv4 address of the active interface; "0.0.0.0" when there is no network. */
    fun getLocalIpAddress(context: Context): String =
        getLocalInetAddress(context)?.hostAddress ?: "0.0.0.0"

    /** The interface that holds [getLocalInetAddress]: Wi-Fi or Ethernet first. */
    fun getActiveNetworkInterface(context: Context): NetworkInterface? {
        pinnedIp?.let { return NetworkInterface.getByInetAddress(InetAddress.getByName(it)) }
        val candidates = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { ni -> ni.isUp && !ni.isLoopback && ni.inetAddresses.toList().any { it is Inet4Address } }
        return candidates.firstOrNull { it.name.startsWith("wlan") || it.name.startsWith("eth") }
            ?: candidates.firstOrNull()
    }

    /** The IPv4 address this device has on the local network, or null without one. */
    fun getLocalInetAddress(context: Context): InetAddress? {
        pinnedIp?.let { return InetAddress.getByName(it) }
        return getActiveNetworkInterface(context)?.inetAddresses?.toList()
            ?.firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
    }
}
