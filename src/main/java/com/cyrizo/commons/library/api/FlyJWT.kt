package com.cyrizo.commons.library.api

import android.content.Context
import com.cyrizo.commons.library.exceptions.CyrizoException
import com.cyrizo.commons.library.http.HttpDefaultClass
import com.cyrizo.commons.library.models.internal.Result

/**
 * Asks the gateway for a new JWT in exchange for the saved one.
 */
class FlyJWT private constructor(private val context: Context) {

    /**
     * The request is built without JWT refresh, so a refused token is answered, not refreshed
     * again; getResponse() saves the new JWT from the response header.
     */
    @Throws(CyrizoException::class)
    fun refresh(): Result<*> =
        FlyAway.send<Any>(HttpDefaultClass.Builder(context, false, JWT_REFRESH_ENDPOINT).post("{}"), "FlyJWT.refresh")

    companion object {
        private const val JWT_REFRESH_ENDPOINT = "/sso/jwt/refresh"

        fun get(context: Context) = FlyJWT(context)
    }
}
