/*
 * Pairs a yes-or-no recording decision with its reason; both must be given.
 */
package com.telvovia.castreceiver.core.recorder

data class RecordableInfo(
    val canRecord: Boolean,
    val reason: String
)
