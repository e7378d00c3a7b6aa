/*
 * Logs in with a JWT the caller already holds by sending a GET with no body to the /me endpoint,
 * carrying the token in an X-Authorization header. When onAuthenticated runs, the same token is
 * saved into the shared elements.
 */
package com.cyrizo.commons.library.api.idps

import android.annotation.SuppressLint
import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.cyrizo.commons.library.SharedElementsFactory
import com.cyrizo.commons.library.models.User

private const val ME_ENDPOINT = "/me"

private const val JWT_PROVIDER = "jwt"

class JwtIDP : IDP {

    private val jwt: String

    constructor(jwt:String): super(JWT_PROVIDER) {
        this.jwt = jwt
    }

    @SuppressLint("ParcelClassLoader")
    constructor(parcel: Parcel): super(parcel) {
        // A null string read from the parcel gives an empty token instead of failing.
        jwt = parcel.readString() ?: ""
    }

    override fun getAuthenticationEndPoint(): String = ME_ENDPOINT

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The base IDP fields are written first because the Parcel constructor calls super(parcel)
        // before reading jwt, so both sides must use the same order.
        super.writeToParcel(parcel, flags)
        parcel.writeString(jwt)
    }

    override fun getRequestType(): HttpMethod = HttpMethod.GET

    override fun getBody(): Void? = null

    override fun onAuthenticated(context: Context, user: User) {
        val sharedElements = SharedElementsFactory.get(context);
        sharedElements.setJWTToken(jwt);
    }

    override fun getHeaders(): HashMap<String, String> {
        val headers = HashMap<String,String>();
        headers["X-Authorization"] = jwt
        return headers
    }

    companion object CREATOR : Parcelable.Creator<JwtIDP> {
        override fun createFromParcel(parcel: Parcel): JwtIDP = JwtIDP(parcel)

        override fun newArray(size: Int): Array<JwtIDP?> = arrayOfNulls(size)
    }

}
