package com.cyrizo.commons.library.exceptions

/**
 * Base of every exception the framework reports; Java callers must catch or declare it.
 */
open class CyrizoException(message: String? = null) : Exception(message)
