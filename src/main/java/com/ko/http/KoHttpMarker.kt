/*
 * Declares a DSL marker annotation that tags the request-launching extension functions.
 */
package com.ko.http

@DslMarker
annotation class KoHttpMarker
