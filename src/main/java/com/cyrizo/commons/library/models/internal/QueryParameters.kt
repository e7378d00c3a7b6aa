package com.cyrizo.commons.library.models.internal

/**
 * Query parameters of a request: each key with the values sent under it, in order.
 */
class QueryParameters(val queryParams: HashMap<String, ArrayList<String>>)
