package com.cyrizo.commons.library.exceptions

/**
 * The gateway answered that Cyrizo is not available (HTTP 503).
 */
class CyrizoDisabledException(message: String) : CyrizoException(message)
