package com.telvovia.castreceiver.premium

/** A pairing: the code and secret, the pairing URL and its expiry time. */
data class Pairing(val code: String, val secret: String, val url: String, val expiresAt: Long)
