package com.telvovia.castreceiver.premium

import java.io.IOException

/** An HTTP failure. [code] is the HTTP status. */
class HttpException(val code: Int, message: String) : IOException(message)
