package com.ko.http

import java.net.URLEncoder

object KoHttpUtils {
    /** URL-encodes [value] as UTF-8. */
    fun encodeString(value: String): String = URLEncoder.encode(value, "UTF-8")
}
