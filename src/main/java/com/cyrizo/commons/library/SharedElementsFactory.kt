/*
 * Builds and holds one process-wide SharedElements, using double-checked locking on a volatile
 * field so that only the first caller creates it. Creation first tries an encrypted store
 * initialised under CYRIZO_STORAGE_ENC_V2. If any exception is thrown, it falls back to the
 * unencrypted CYRIZO_PREF preferences file, wrapped in UnsecuredSharedElements, or in
 * SharedElementsInMemory when fallbackToMemory is set. The flags passed to the three-argument get
 * are remembered for later one-argument calls.
 */
package com.cyrizo.commons.library

import android.content.Context

import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.internal.db.CommonsDatabase

import devliving.online.securedpreferencestore.DefaultRecoveryHandler
import devliving.online.securedpreferencestore.SecuredPreferenceStore

import kotlin.jvm.JvmField

object SharedElementsFactory {
    /**
     * Last flags passed to get; they only take effect while no instance exists, because an
     * existing savedInstance is returned as is.
     */
    private var fallbackToMemory = false;
    private var retainSharedPref = true;
    @JvmField
    @Volatile
    var savedInstance: SharedElements? = null;

    /**
     * Reuses the flags from the previous call, which are false and true before any call.
     */
    fun get(context: Context) : SharedElements {
        return  savedInstance ?: get(context, fallbackToMemory, retainSharedPref)
    }

    fun get(context: Context, fallbackToMemory: Boolean = false, retainSharedPref: Boolean = true) : SharedElements {
        this.fallbackToMemory = fallbackToMemory
        this.retainSharedPref = retainSharedPref
        return savedInstance ?:
            synchronized(this) {
                // The database lookup runs on each entry to the lock, even when another thread has
                // already created the instance.
                val userDao = CommonsDatabase.getDatabase(context).userDao()
                // A second null check under the lock stops two threads that both saw null from
                // building two instances.
                savedInstance ?: try {
                    Logger.appendTag(SharedElements.TAG).d("get(): Creating first instance of SharedElements")
                    //set up the encrypted preference store
                    SecuredPreferenceStore.init(context,
                        SharedElements.CYRIZO_STORAGE_ENC_V2, null, null, DefaultRecoveryHandler()
                    )
                    SecuredSharedElements(
                        SecuredPreferenceStore.getSharedInstance(),
                        userDao
                    ).also {
                        savedInstance = it
                    }
                } catch (e: Exception) {
                    // Any failure while setting up the encrypted store, including one thrown by
                    // SecuredPreferenceStore.init, lands here and selects a fallback.
                    Logger.exception("SharedElementsFactory.get()", e)
                    if (!fallbackToMemory) {
                        Logger.setTag(SharedElements.TAG)
                            .d("Creating instance of UnsecuredSharedElements")
                        UnsecuredSharedElements(
                            context.getSharedPreferences(
                                SharedElements.CYRIZO_STORAGE_UNENCRYPTED_V2, Context.MODE_PRIVATE
                            ),
                            userDao
                        ).also {
                            savedInstance = it
                        }
                    } else {
                        Logger.setTag(SharedElements.TAG)
                            .d("Creating instance of SharedElementsInMemory")
                        // retainSharedPref is passed on only on this path.
                        SharedElementsInMemory(
                            context.getSharedPreferences(
                                SharedElements.CYRIZO_STORAGE_UNENCRYPTED_V2, Context.MODE_PRIVATE
                            ),
                            userDao,
                            this.retainSharedPref
                        ).also {
                            savedInstance = it
                        }
                    }
                }
            }
    }
}
