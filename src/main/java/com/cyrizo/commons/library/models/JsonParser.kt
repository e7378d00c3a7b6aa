package com.cyrizo.commons.library.models

import org.json.JSONException
import org.json.JSONObject

/**
 * A model that CyrizoPreferences can store as JSON. Implementations need a no-argument
 * constructor, since they are created before fromJson fills them.
 */
interface JsonParser {
    fun toJson(): JSONObject

    @Throws(JSONException::class)
    fun fromJson(json: String)
}
