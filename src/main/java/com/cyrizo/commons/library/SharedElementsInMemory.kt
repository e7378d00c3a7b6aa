package com.cyrizo.commons.library

import android.content.SharedPreferences

import com.cyrizo.internal.db.UserDAO

/**
 * Keeps the settings that are set in memory. With retainSharedPref they are also written to the
 * plain preferences; without it, that file is cleared when this is created and never written.
 */
internal class SharedElementsInMemory(
        sharedPreferences: SharedPreferences,
        userDAO: UserDAO,
        private val retainSharedPref: Boolean
) : UnsecuredSharedElements(sharedPreferences, userDAO) {

    init {
        if (!retainSharedPref)
            sharedPreferences.edit().clear().apply()
    }

    override fun setStringVariable(key: String, value: String) {
        if (retainSharedPref)
            super.setStringVariable(key, value)
    }
}
