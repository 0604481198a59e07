package com.telvovia.castreceiver.premium

/** A linked account: the user id plus an optional email. */
data class LinkedAccount(val uid: String, val email: String?)
