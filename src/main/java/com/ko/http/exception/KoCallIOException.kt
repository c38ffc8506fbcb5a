package com.ko.http.exception

import java.io.IOException

/** A transport failure of a request's call. */
class KoCallIOException(message: String, cause: Throwable) : IOException(message, cause)
