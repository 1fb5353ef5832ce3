/*
 * Item function that returns null for every item it receives.
 */
package com.example.configuradorcameras

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
