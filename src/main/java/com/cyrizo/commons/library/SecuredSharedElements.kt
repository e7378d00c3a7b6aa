/*
 * Moves values written by earlier storage formats into the secured preference store and reports
 * how many were moved. performMigration checks each old preference file and starts a background
 * job for any that holds data. migrateV1 copies plain-text values, while migrateV2 builds an
 * EncryptionManager over the old encrypted file and decrypts each value through decrypt and
 * decodeEncryptedText. Both paths write under the plain key names and clear old entries only after
 * copying. The caller blocks until every started job has finished.
 */
package com.cyrizo.commons.library

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.internal.db.UserDAO

import devliving.online.securedpreferencestore.EncryptionManager
import devliving.online.securedpreferencestore.SecuredPreferenceStore

import java.io.IOException
import java.nio.charset.Charset
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException

import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Keeps its own reference to the secured store and also hands it, with the DAO, to SharedElements.
 */
internal class SecuredSharedElements(
        private val securedPreferenceStore: SecuredPreferenceStore,
        userDAO: UserDAO
) : SharedElements(securedPreferenceStore, userDAO) {

    /**
     * The project id is required up front, even when only the plain-text file needs migrating, so
     * a missing id throws before any job starts. Returns 0 when both old files are empty.
     */
    @Throws(IllegalArgumentException::class)
    override fun performMigration(context: Context, args: Map<String, String>): Int {
        val migrations = ArrayList<Deferred<Int>>()

        val projectId =
                args[ARG_PROJECT_ID]
                        ?: throw IllegalArgumentException("Missing project id from argument map. Include ARG_PROJECT_ID.")

        /**
         * Migrates the plain text Cyrizo preferences in the background.
         */
        context.getSharedPreferences(CYRIZO_STORAGE_UNENCRYPTED_V0, Context.MODE_PRIVATE)
                .let {
                    // An empty file starts no job, so a device that has already migrated does no
                    // extra work here.
                    if (it.all.isNotEmpty())
                        migrations += job.async {
                            migrateV1(it)
                        }
                }


        /**
         * Migrates the encrypted values of the connection storage in the background.
         */
        context.getSharedPreferences(CYRIZO_STORAGE_ENC_V1, Context.MODE_PRIVATE)
                .let {
                    if (it.all.isNotEmpty())
                        // migrateV2 reopens the same file itself, so the preferences fetched here
                        // serve only the emptiness check.
                        migrations += job.async {
                            migrateV2(projectId, context)
                        }
                }

        // Waits for both migrations, so the count includes every migrated value.
        return runBlocking { migrations.sumOf { it.await() } }
    }

    /**
     * Any exception from building the manager or from decrypting a value is logged and turned into
     * 0. Because the editors are never applied in that case, one bad entry makes the whole V2
     * migration report and commit nothing.
     */
    @SuppressLint("ApplySharedPref")
    @Suppress("MemberVisibilityCanBePrivate")
    internal fun migrateV2(projectId: String, context: Context): Int {
        Logger.appendTag(TAG).d("migrate() projectId: $projectId")

        return try {
            val oldPreferences =
                    context.getSharedPreferences(CYRIZO_STORAGE_ENC_V1, Context.MODE_PRIVATE)
            val encryptionManager = EncryptionManager(context, oldPreferences, projectId, null,
                    object : SecuredPreferenceStore.KeyStoreRecoveryNotifier {
                        // Answers true for every recovery request without looking at the cause or
                        // the affected keys.
                        override fun onRecoveryRequired(cause: Exception, keyStore: KeyStore, affectedKeys: List<String>): Boolean {
                            return true
                        }
                    })

            migrateV2(encryptionManager, oldPreferences)
        } catch (exc: Exception){
            Logger.e("SecuredSharedElements.migrateV2() error: ${exc.message}")
            0
        }
    }

    /**
     * Takes a manager that is already built, so the copy can run against any manager and
     * preference file pair.
     */
    @SuppressLint("ApplySharedPref")
    @Suppress("MemberVisibilityCanBePrivate")
    internal fun migrateV2(encryptionManager: EncryptionManager, oldPreferences: SharedPreferences): Int {
        // Pairs the hashed key of the old storage with its plain key
        class Key(val hashed: String, val unhashed: String)

        // Writes go to the shared store instance rather than to the instance passed to the
        // constructor.
        val newEditor = SecuredPreferenceStore.getSharedInstance().edit()
        val oldEditor = oldPreferences.edit()
        var migrated = 0

        //Initial V2 preferences
        val initialV2Keys: List<Key> = setOf(
                PREF_JWT_TOKEN,
                PREF_LANGUAGE_CODES,
                PREF_IDP_CONNECTED,
                PREF_PROJECT_ID
        ).map { Key(EncryptionManager.getHashed(it), it) }

        // The old storage kept its keys hashed, so each lookup uses the hashed name while the new
        // store receives the plain name.
        for (key in initialV2Keys) {

            //Migrate value
            oldPreferences.getString(key.hashed, null)?.let {
                // An empty stored string decrypts to null, and putString with null removes that
                // key from the new store; the entry is still counted as migrated.
                newEditor.putString(key.unhashed, decrypt(it, encryptionManager))
                //Remove prior key
                oldEditor.remove(key.hashed)
                migrated++
            }
        }

        // New values are written once after the loop, and only then are the old keys removed, so
        // a value that fails to decrypt leaves the old storage as it was.
        newEditor.apply()
        oldEditor.apply()

        Logger.appendTag(TAG).d("migrateV2() migrated $migrated values to V2.")

        return migrated
    }

    /**
     * With fewer than two parts, data[1] is out of range and throws. For "a]b]" the trailing empty
     * part is dropped, which leaves two parts and a null mac.
     */
    private fun decodeEncryptedText(secret: String): EncryptionManager.EncryptedData {
        // Splitting "iv]data]mac" on "]" gives three Base64 parts; trailing empty parts are
        // dropped, so the first two parts must be present and the third is optional.
        val data = secret.split("]".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        var mac: ByteArray? = null
        if (data.size > 2)
            mac = EncryptionManager.base64Decode(data[2])
        return EncryptionManager.EncryptedData(EncryptionManager.base64Decode(data[0]), EncryptionManager.base64Decode(data[1]), mac)
    }

    @Throws(IOException::class, NoSuchPaddingException::class, InvalidKeyException::class,
            NoSuchAlgorithmException::class, IllegalBlockSizeException::class, BadPaddingException::class,
            EncryptionManager.InvalidMacException::class, NoSuchProviderException::class,
            InvalidAlgorithmParameterException::class, KeyStoreException::class,
            UnrecoverableEntryException::class)
    private fun decrypt(secret: String?, encryptionManager: EncryptionManager): String? {
        if (secret != null && secret.isNotEmpty()) {
            val encryptedData = decodeEncryptedText(secret)
            val decrypted = encryptionManager.tryDecrypt(encryptedData)
            // The decrypted bytes become text through the platform default charset.
            return String(decrypted, 0, decrypted.size, Charset.defaultCharset())
        }
        return null
    }

    /**
     * Copies the unencrypted values of the very first SDK into the secured store and clears the
     * old preferences when anything was copied.
     */
    @SuppressLint("ApplySharedPref")
    @Suppress("MemberVisibilityCanBePrivate")
    internal fun migrateV1(oldUnencryptedPreferences: SharedPreferences): Int {
        Logger.appendTag(TAG).d("migrateV1()")

        var count = 0

        //Initial V1 preferences
        val initialV1Keys = setOf(
                PREF_IDP_CONNECTED,
                PREF_PROJECT_ID,
                PREF_LANGUAGE_CODES,
                PREF_JWT_TOKEN
        )

        for (key in initialV1Keys) {

            // The contains check keeps keys that are absent from being written as an empty string.
            if (oldUnencryptedPreferences.contains(key)) {
                 //Migrate value
                 oldUnencryptedPreferences.getString(key, "")!!.let {
                     // setStringVariable only schedules the write, so the count rises before the
                     // value is actually stored.
                     setStringVariable(key, it)
                     count++
                 }
            }
        }

        // Clearing removes the whole old file, including keys outside this set, but only once at
        // least one value has been copied.
        if (count > 0){
            //Remove all old references
            oldUnencryptedPreferences.edit().clear().apply()
        }

        return count
    }

    /**
     * Each call launches its own job with a fresh editor, so the method returns before the value
     * is applied.
     */
    override fun setStringVariable(key: String, value: String) {
        job.launch {
            val editor = sharedPreferences.edit()
            editor.putString(key, value)
            editor.apply()
        }
    }

}
