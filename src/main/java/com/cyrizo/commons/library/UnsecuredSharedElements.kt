package com.cyrizo.commons.library

import android.content.Context
import android.content.SharedPreferences

import com.cyrizo.internal.db.UserDAO

/**
 * Keeps the settings in plain text, in the preferences it is given, when the encrypted store
 * cannot be set up.
 */
internal open class UnsecuredSharedElements(
        sharedPreferences: SharedPreferences,
        userDAO: UserDAO
) : SharedElements(sharedPreferences, userDAO) {

    /**
     * Its file is CYRIZO_PREF, the plain store that a migration would read, so nothing moves.
     */
    override fun performMigration(context: Context, args: Map<String, String>): Int = 0

    override fun setStringVariable(key: String, value: String) {
        sharedPreferences.edit().putString(key, value).apply()
    }
}
