package com.cyrizo.commons.library.exceptions

/**
 * A value could not be turned into or read from the expected JSON form.
 */
class InvalidJsonFormatException : CyrizoException("Invalid JSON format")
