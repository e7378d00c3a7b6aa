package com.cyrizo.commons.library.exceptions

/**
 * The gateway could not be reached, or did not accept the user's JWT (HTTP 401).
 */
class NotConnectedException(message: String? = null) : CyrizoException(message)
