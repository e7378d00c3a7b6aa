package com.cyrizo.commons.library.models

/**
 * One recorded analytics event: its row id, when it happened (milliseconds) and its JSON value.
 */
data class CtxData(val id: Long = 0, val timestamp: Long, val value: String)
