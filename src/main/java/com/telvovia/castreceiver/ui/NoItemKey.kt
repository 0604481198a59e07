/*
 * Ignores its argument and returns null for every item given.
 */
package com.telvovia.castreceiver.ui

internal data object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(@Suppress("PARAMETER_NAME_CHANGED_ON_OVERRIDE") item: Any?): Nothing? = null
}
