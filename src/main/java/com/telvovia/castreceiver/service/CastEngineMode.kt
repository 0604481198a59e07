package com.telvovia.castreceiver.service

/** Which engine receives Google Cast: Play services' own receiver, microG's, or the app's standalone one. */
enum class CastEngineMode { OFFICIAL_GMS, MICROG_GMSCORE, STANDALONE_FALLBACK }
