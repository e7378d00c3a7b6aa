package com.cyrizo.commons.library.exceptions

/**
 * The requested value does not exist on the gateway (HTTP 404).
 */
class NotFoundException : CyrizoException("Not found")
