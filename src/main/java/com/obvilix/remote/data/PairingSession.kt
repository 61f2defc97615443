package com.obvilix.remote.data

/** What a pairing gives: the bridge's base URL and the token every later call carries. */
data class PairingSession(val baseUrl: String, val token: String)
