package com.telteren.meetingowl.util.network

/**
 * A failed call to the registration server; code is the server's HTTP status, or 500 when no
 * answer came.
 */
class BarnServiceError(val code: Int, message: String? = null) : Exception(message ?: "Registration server error $code")
