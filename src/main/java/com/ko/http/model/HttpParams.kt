/*
 * Holds request params and headers as insertion-ordered string maps. Putting a repeated key keeps
 * its first position but takes the new value.
 */
package com.ko.http.model

/** Strings by key, in the order they were put. */
abstract class KoStringMap {
    private val map = LinkedHashMap<String, String>()

    fun put(key: String, value: String) {
        map[key] = value
    }

    fun putAll(values: Map<String, String>?) {
        values?.let { map.putAll(it) }
    }

    fun isEmpty(): Boolean = map.isEmpty()

    fun getKeys(): Set<String> = map.keys

    /**
     * Throws NoSuchElementException for a key that is absent.
     */
    fun get(key: String): String = map.getValue(key)
}

class HttpParams : KoStringMap()

class HttpHeaders : KoStringMap()
