/*
 * Keeps per-project settings (JWT token, connected IDP, gateway URL, project ID, language codes)
 * in a SharedPreferences store. Each read value is cached in a nullable field, so the store is
 * read once until the cache is cleared. Writes go through the abstract setStringVariable, so
 * subclasses decide how values are persisted, while preference reads go through
 * sharedPreferences.getString. The user and device IDs come from the active user in UserDAO
 * instead. migrateData drops every cached value before calling the subclass's performMigration, so
 * reads after it come from the migrated store.
 */
package com.cyrizo.commons.library

import android.content.Context
import android.content.SharedPreferences

import com.cyrizo.commons.library.models.User
import com.cyrizo.commons.library.utils.Utilities
import com.cyrizo.internal.db.UserDAO

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.newSingleThreadContext

/**
 * When no dispatcher is given, a new dedicated single thread is created, and it backs the job
 * scope below.
 */
abstract class SharedElements(
    protected val sharedPreferences: SharedPreferences,
    private val userDAO: UserDAO,
    dispatcher: CoroutineDispatcher = newSingleThreadContext("SharedElements${Dispatchers.IO}")
) {

    /**
     * Cached copies of stored values: null means not read since construction or the last
     * clearMemory, while an empty string counts as loaded, so a missing key is read from
     * preferences only once.
     */
    private var languageCodes: String? = null
    private var jwtToken: String? = null
    private var projectID: String? = null
    private var gateway: String? = null
    private var userId: String? = null
    /**
     * Clearing first means no getter can return a value cached before the migration; the Int
     * result is whatever performMigration returns.
     */
    fun migrateData(context: Context, args: Map<String, String>) : Int {
        clearMemory()
        return performMigration(context, args)
    }

    protected abstract fun performMigration(context: Context, args: Map<String, String>): Int


    private var idp: String? = null


    /**
     * Parses enabledLanguagesAsString on each call; setLocalization writes the same string form
     * this reads back.
     */
    fun getEnabledLanguagesAsArray(): ArrayList<String> {
        return Utilities.convertLocalizationStringToList(enabledLanguagesAsString)
    }

    val userID: String
        @Deprecated(message = "Get the user Id from CommonsDatabase using CommonDatabase.get(context).userDao().activeUser.id, deprecated in version 1.19.0, will be removed in version 3.0.0")
        get() {
            return this.userDAO.getActiveUser().id ?: ""
        }

    /**
     * Lazy read: with no stored token, the first call caches "" and later calls return it without
     * reading preferences again.
     */
    val savedJWTToken: String
        get() {
            if (null == jwtToken)
                jwtToken = getStringVariable(PREF_JWT_TOKEN, "")
            return jwtToken ?: ""
        }

    /**
     * Updates the cache and the store together so savedJWTToken matches what was written without
     * another read.
     */
    fun setJWTToken(jwtToken: String) {
        this.jwtToken = jwtToken
        setStringVariable(PREF_JWT_TOKEN, jwtToken)
    }

    var connectedIDP: String
        get() {
            if (null == idp)
                idp = getStringVariable(PREF_IDP_CONNECTED, "")
            return idp ?: ""
        }
        set(value) {
            idp = value
            setStringVariable(PREF_IDP_CONNECTED, value)
        }
    /**
     * Returns an empty string when there is no active user.
     */
    val deviceID: String
        get() {
            val user: User? = this.userDAO.getActiveUser()
            return if (user != null) user.deviceID else ""
        }


    val enabledLanguagesAsString: String
        get() {
            if (this.languageCodes == null)
                this.languageCodes = getStringVariable(PREF_LANGUAGE_CODES, "")
            return this.languageCodes ?: ""
        }

    var gatewayURL: String
        get() {
            if (null == gateway)
                gateway = getStringVariable(PREF_GATEWAY_URL, "")
            return gateway ?: ""
        }
        set(url) {
            gateway = url
            setStringVariable(PREF_GATEWAY_URL, url)
        }



    fun getProjectID(): String {
        if (null == this.projectID)
            this.projectID = getStringVariable(PREF_PROJECT_ID, "")
        return this.projectID?:""
    }

    /**
     * Unlike the other preference getters, this one has no cache and reads the store on each
     * access.
     */
    val uniqueDeviceId: String
        get() {
            return getStringVariable(PREF_UNIQUE_ID, "")
        }


    abstract fun setStringVariable(key: String, value: String)

    /**
     * The encoded string is cached as well as stored, so enabledLanguagesAsString reflects the new
     * list immediately.
     */
    fun setLocalization(listOfLanguages: ArrayList<String>) {
        val languages: String = Utilities.convertLocalizationCodeToString(listOfLanguages)
        this.languageCodes = languages
        setStringVariable(PREF_LANGUAGE_CODES, languages)
    }

    private fun clearMemory(){
        jwtToken = null
        idp = null
        languageCodes = null
        projectID = null
        gateway = null
        userId = null
    }

    fun setUniqueDevice(uniqueDeviceId: String) {
        setStringVariable(PREF_UNIQUE_ID, uniqueDeviceId)
    }

    fun setProjectID(projectID: String) {
        this.projectID = projectID
        setStringVariable(PREF_PROJECT_ID, projectID)
    }

    fun setUserId(userId: String) {
        this.userId = userId
        setStringVariable(PREF_USER_ID, userId)
    }

    /**
     * getString's result is nullable, so null is turned into an empty string; defValue is returned
     * when the key is missing.
     */
    private fun getStringVariable(key: String, defValue: String): String {
        return sharedPreferences.getString(key,defValue) ?: ""
    }

    /**
     * Scope for background work bound to the chosen dispatcher; SupervisorJob keeps one failed
     * child from cancelling its siblings.
     */
    internal val job: CoroutineScope = CoroutineScope(SupervisorJob() + dispatcher)


    companion object {
        internal val TAG = SharedElements::class.java.simpleName

        // Keys under which each value is stored; renaming one leaves values already saved under
        // the old key unreadable through these getters.
        const val PREF_LANGUAGE_CODES = "com.cyrizo.language.codes"
        const val PREF_JWT_TOKEN = "com.cyrizo.jwt.token"
        const val PREF_IDP_CONNECTED = "com.cyrizo.idp.connected"
        const val PREF_PROJECT_ID = "com.cyrizo.project.id"
        const val PREF_GATEWAY_URL = "com.cyrizo.project.url"

        const val PREF_UNIQUE_ID = "com.cyrizo.device.unique_id"

        const val PREF_USER_ID = "com.cyrizo.user.id"


        /**
         * the unencrypted and encrypted storage file names
         */
        const val CYRIZO_STORAGE_UNENCRYPTED_V0 = "CYRIZO_PREF"
        const val CYRIZO_STORAGE_UNENCRYPTED_V1 = "CYRIZO_PREF_BACKUP"
        // Same file name as V0; the factory opens this name for its unencrypted fallback stores.
        const val CYRIZO_STORAGE_UNENCRYPTED_V2 = "CYRIZO_PREF"
        const val CYRIZO_STORAGE_ENC_V1 = "cyrizo_con_storage"
        const val CYRIZO_STORAGE_ENC_V2 = "cyrizo_secure_storage_v2"
        const val ARG_PROJECT_ID = "cyrizo_arg_project_id"
    }
}
