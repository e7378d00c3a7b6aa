package com.cyrizo.commons.library.utils

import android.content.Context

object Utilities {
    private const val LANGUAGE_SEPARATOR = ","

    /**
     * "en,fr" gives [en, fr]; an empty string gives an empty list.
     */
    @JvmStatic
    fun convertLocalizationStringToList(languages: String): ArrayList<String> =
        if (languages.isEmpty()) ArrayList() else ArrayList(languages.split(LANGUAGE_SEPARATOR))

    @JvmStatic
    fun convertLocalizationCodeToString(languages: ArrayList<String>): String =
        languages.joinToString(LANGUAGE_SEPARATOR)

    /**
     * The X-User-Agent header that every request to the gateway carries.
     */
    @JvmStatic
    fun getUserAgentAsJSON(context: Context): String = RequestUtilities().generateXUserAgentHeader().toString()
}
