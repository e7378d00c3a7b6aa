/*
 * Logs in through OpenID Connect by supplying a JSON body to the /oidc endpoint that holds the
 * provider name, fixed as oidc, and the ID token. The token is parcelled after the base IDP
 * fields, and the CREATOR in the companion object rebuilds the object through the Parcel
 * constructor.
 */
package com.cyrizo.commons.library.api.idps

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.cyrizo.commons.library.exceptions.InvalidJsonFormatException
import org.json.JSONException
import org.json.JSONObject

class OpenIDConnectIDP : IDP {

    private val idToken: String

    constructor(idToken: String): super("oidc") {
        this.idToken = idToken
    }

    @SuppressLint("ParcelClassLoader")
    constructor(parcel: Parcel): super(parcel) {
        // A missing string in the parcel leaves an empty ID token.
        idToken = parcel.readString() ?: ""
    }

    override fun getAuthenticationEndPoint(): String = OIDC_ENDPOINT

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeString(idToken)
    }

    override fun getBody(): JSONObject {
        try {
            val json = JSONObject()
            json.put("provider", provider)
            json.put("idToken", idToken)
            return json
        } catch (e: JSONException) {
            // Any JSONException raised while building the body is rethrown as
            // InvalidJsonFormatException.
            throw InvalidJsonFormatException()
        }
    }

    companion object {
        const val OIDC_ENDPOINT = "/oidc"

        @JvmField
        val CREATOR = object : Parcelable.Creator<OpenIDConnectIDP> {
            override fun createFromParcel(parcel: Parcel): OpenIDConnectIDP = OpenIDConnectIDP(parcel)

            override fun newArray(size: Int): Array<OpenIDConnectIDP?> = arrayOfNulls(size)
        }
    }

}
