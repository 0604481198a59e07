package com.telvovia.castreceiver.premium

/** Which kind of session is active: receiving or sending. */
enum class SessionKind { RECEIVE, SEND }
