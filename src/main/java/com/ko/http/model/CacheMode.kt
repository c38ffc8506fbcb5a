/*
 * Names the four cache strategies that an IRequestCache can report.
 */
package com.ko.http.model

enum class CacheMode {
    NO_CACHE,
    USE_CACHE_ONLY,
    USE_CACHE_FIRST,
    USE_CACHE_AFTER_FAILURE
}
