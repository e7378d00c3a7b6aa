package com.cyrizo.commons.library.api.idps

/**
 * The HTTP method of an identity provider's authentication request.
 */
enum class HttpMethod {
    GET,
    POST
}
