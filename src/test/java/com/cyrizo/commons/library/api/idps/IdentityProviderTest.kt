/*
 * Tests two identity providers after a Parcel round trip: the endpoint, HTTP method, headers and
 * body each one uses to authenticate, and what the JWT provider saves once authenticated.
 */
package com.cyrizo.commons.library.api.idps

import android.os.Parcel
import android.os.Parcelable
import com.cyrizo.LibraryTest
import com.cyrizo.commons.library.models.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdentityProviderTest : LibraryTest() {

    private fun <T : IDP> roundTrip(idp: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        idp.writeToParcel(parcel, 0)
        // Rewinds the parcel so the creator reads from the start; the parcel is recycled only
        // after the copy has been built.
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun jwtProviderAuthenticatesWithItsToken() {
        val idp = roundTrip(JwtIDP("jwt-1"), JwtIDP.CREATOR)
        assertEquals("jwt", idp.provider)
        assertEquals("/me", idp.getAuthenticationEndPoint())
        assertEquals(HttpMethod.GET, idp.getRequestType())
        assertNull(idp.getBody())
        assertEquals(hashMapOf("X-Authorization" to "jwt-1"), idp.getHeaders())
        idp.onAuthenticated(context, User("u-1", "d-1"))
        // The provider's token replaces the one saved during setup.
        assertEquals("jwt-1", settings.savedJWTToken)
    }

    @Test
    fun openIdConnectProviderPostsItsIdToken() {
        val idp = roundTrip(OpenIDConnectIDP("id-token-1"), OpenIDConnectIDP.CREATOR)
        assertEquals("oidc", idp.provider)
        assertEquals("/oidc", idp.getAuthenticationEndPoint())
        assertEquals(HttpMethod.POST, idp.getRequestType())
        // The body carries the provider name and the id token as JSON.
        assertEquals("{\"provider\":\"oidc\",\"idToken\":\"id-token-1\"}", idp.getBody().toString())
    }
}
