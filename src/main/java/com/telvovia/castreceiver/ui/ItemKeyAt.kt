/*
 * Turns a per-item key function into a list-index lookup.
 */
package com.telvovia.castreceiver.ui

private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
