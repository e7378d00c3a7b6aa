package com.cyrizo.commons.library.api.idps

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.cyrizo.commons.library.models.User

/**
 * An identity provider the user signs in with: where and how its authentication request is sent,
 * and what happens once it succeeded.
 */
abstract class IDP : Parcelable {

    val provider: String

    constructor(provider: String) {
        this.provider = provider
    }

    constructor(parcel: Parcel) {
        provider = parcel.readString() ?: ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(provider)
    }

    abstract fun getAuthenticationEndPoint(): String

    open fun getRequestType(): HttpMethod = HttpMethod.POST

    open fun getBody(): Any? = null

    open fun getHeaders(): HashMap<String, String> = HashMap()

    open fun onAuthenticated(context: Context, user: User) {
    }
}
