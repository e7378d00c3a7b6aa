/*
 * Maps each deployment region to the base URL of its service host.
 */
package com.cyrizo.commons.library.api

enum class Region(val url: String) {
    EUROPE("https://v3-europe.cyrizo.com"),
    SOUTH_AMERICA("https://v3-sa.cyrizo.com"),
    CANADA("https://v3.canada.cyrizo.com"),
    US("https://v3.cyrizo.com"),
}
