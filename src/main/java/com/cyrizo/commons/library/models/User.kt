package com.cyrizo.commons.library.models

/**
 * A Cyrizo user and the id of the device it is signed in on.
 */
data class User(val id: String, val deviceID: String)
