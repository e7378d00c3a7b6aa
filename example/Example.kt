/*
 * Drives the library end to end in one Robolectric test, printing what each feature returns so the
 * output can be read step by step. The setup comes first and its order matters: WorkManager is
 * initialized with a synchronous executor, a local Gateway is started, and its URL and JWT go into
 * the settings before any request is made. Library callbacks reach the test through await, which
 * pumps the main looper until the outcome posted by RequestResult.deliver has run. Blocking calls
 * (FlyAway.get, the Device coroutines under runBlocking) run directly on the test thread. The last
 * step expires the JWT on the gateway and shows whether a later request replaced the saved token.
 */
import android.content.Context
import android.os.Looper
import android.os.Parcel
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyrizo.commons.library.SharedElements
import com.cyrizo.commons.library.SharedElementsFactory
import com.cyrizo.commons.library.analytics.Analytics
import com.cyrizo.commons.library.api.CyrizoScope
import com.cyrizo.commons.library.api.FlyAway
import com.cyrizo.commons.library.api.ScopeOfficer
import com.cyrizo.commons.library.api.idps.JwtIDP
import com.cyrizo.commons.library.api.results.callbacks.BasicResultCallback
import com.cyrizo.commons.library.api.results.callbacks.ObjectResultCallback
import com.cyrizo.commons.library.models.Device
import com.cyrizo.commons.library.models.User
import com.cyrizo.commons.library.utils.RequestUtilities
import com.cyrizo.gateway.Gateway
import com.cyrizo.internal.db.CommonsDatabase
import com.cyrizo.internal.models.preferences.CyrizoPreferences
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The library as an app uses it, against the gateway stand-in: run with `mvn test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    /** Waits for a callback that the library posts to the main looper. */
    private fun <T> await(start: ((T) -> Unit) -> Unit): T {
        // The result stays null until the callback fires; if nothing arrives within 10 seconds the
        // loop ends and result!! throws a NullPointerException.
        var result: Result<T>? = null
        start { result = Result.success(it) }
        val end = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < end) {
            // Runs the tasks posted to the main looper, which is where RequestResult.deliver sends
            // every outcome; without it the callback would never run under Robolectric.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result!!.getOrThrow()
    }

    /**
     * A failure only prints here and never completes await, so a failed read waits the full 10
     * seconds and then throws.
     */
    private fun <T> value(done: (T) -> Unit) = object : ObjectResultCallback<T> {
        override fun onSuccess(value: T) = done(value)
        override fun onFailure(exception: Exception) = println("  failed: $exception")
    }

    /**
     * Both outcomes complete await, so a failed request prints as "failure: ..." instead of
     * stalling the test.
     */
    private fun outcome(done: (String) -> Unit) = object : BasicResultCallback {
        override fun onSuccess() = done("success")
        override fun onFailure(exception: Exception) = done("failure: $exception")
    }

    /**
     * Each call records one event through Analytics.track, stamped with the current time in
     * milliseconds; the rows appear in ctxdata asynchronously, which is why step 5 polls for them.
     */
    class ShopAnalytics(context: Context) : Analytics(context) {
        fun viewed(productId: String) = track(Event("shop", "viewed", productId, System.currentTimeMillis()))
    }

    @Test
    fun run() {
        // The host's part: the app's context, WorkManager as its startup sets it up, the gateway
        // and the JWT and user that the app holds after its sign-in.
        val context: Context = RuntimeEnvironment.getApplication()
        // SynchronousExecutor runs enqueued work on the calling thread, so the work that step 5
        // schedules has a state to read at once.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val gateway = Gateway()
        val settings = SharedElementsFactory.get(context)
        // start() returns the address that every later request resolves against.
        settings.gatewayURL = gateway.start()
        // The jwt is read only after start(); the non-null assertion throws if the gateway has
        // none.
        settings.setJWTToken(gateway.jwt!!)
        CommonsDatabase.getDatabase(context).userDao().insert(User("user-42", "device-7"))

        println("1. Settings (${settings.javaClass.simpleName}):")
        settings.setLocalization(arrayListOf("en", "fr", "pt"))
        settings.connectedIDP = "oidc"
        println("  languages ${settings.getEnabledLanguagesAsArray()} as '${settings.enabledLanguagesAsString}', idp ${settings.connectedIDP}")
        println("  user ${settings.userID}, device ${settings.deviceID}, gateway ${settings.gatewayURL}")

        println("2. Migration of V1 values:")
        // commit() writes synchronously, so the old values are on disk before migrateData reads
        // them.
        context.getSharedPreferences(SharedElements.CYRIZO_STORAGE_UNENCRYPTED_V0, Context.MODE_PRIVATE).edit()
            .putString(SharedElements.PREF_PROJECT_ID, "project-v1").putString(SharedElements.PREF_IDP_CONNECTED, "jwt").commit()
        settings.migrateData(context, mapOf(SharedElements.ARG_PROJECT_ID to "project-v1"))
        Thread.sleep(500)
        println("  project ${settings.getProjectID()}, idp ${settings.connectedIDP}")

        println("3. Gateway request:")
        val prefs = CyrizoPreferences(context)
        println("  PUT of a new key: " + await { done -> prefs.putInt("visits", 3, outcome(done)) })
        // Called on the test thread, since FlyAway blocks until the answer; it reads back the key
        // that the previous PUT stored.
        val answer = FlyAway.get<String>(context, "/kernel/userpref/visits", null, "Example", null)
        println("  GET /kernel/userpref/visits: ${answer.status} '${answer.resultAsString}'")

        println("4. Remote preferences:")
        await { done -> prefs.putStringList("tags", arrayListOf("red", "green"), outcome(done)) }
        println("  visits ${await { done -> prefs.getInt("visits", 0, value(done)) }}")
        println("  tags ${await { done -> prefs.getStringList("tags", value(done)) }}")
        // The key was never stored, so the default of -1 is what the callback should receive.
        println("  missing key ${await { done -> prefs.getInt("missing", -1, value(done)) }}")

        println("5. Analytics:")
        val analytics = ShopAnalytics(context)
        analytics.viewed("p-1")
        analytics.viewed("p-2")
        val rows = CommonsDatabase.getDatabase(context).ctxDataDAO()
        // Polls with no timeout until both tracked events are rows in the database.
        while (rows.getAll().size < 2) Thread.sleep(10)
        // The callback is null, so the outcome shows up only in the gateway's received data and in
        // the row count printed next.
        analytics.flush(null, false)
        println("  gateway received ${gateway.ctxData}, rows left ${rows.getAll().size}")
        // With the synchronous executor, the states printed below are those of the work right
        // after it was scheduled.
        analytics.scheduleWorkers()
        for (work in listOf(Analytics.TAG_METERED_WORK, Analytics.TAG_UNMETERED_WORK))
            println("  $work: ${WorkManager.getInstance(context).getWorkInfosForUniqueWork(work).get().map { it.state }}")

        println("6. Scopes:")
        ScopeOfficer.addScope(object : CyrizoScope("example") {
            override fun onConnected(context: Context, user: User) = println("  example scope connected: $user")
            override fun onDisconnected(context: Context, accountId: String) {}
            override fun onAccountDestroyed(context: Context, userId: String) {}
            override fun onOptedStateChange(context: Context, currentState: Boolean) {}
        })
        // The scope must be added before this call; only then does its onConnected print the user.
        ScopeOfficer.onConnected(context, User("user-42", "device-7"))

        println("7. Identity provider:")
        val parcel = Parcel.obtain()
        JwtIDP("jwt-from-elsewhere").writeToParcel(parcel, 0)
        // Writing leaves the position at the end of the data, so it is reset to 0 before
        // createFromParcel reads.
        parcel.setDataPosition(0)
        val idp = JwtIDP.createFromParcel(parcel)
        println("  ${idp.provider} ${idp.getRequestType()} ${idp.getAuthenticationEndPoint()} ${idp.getHeaders()}")

        println("8. Device:")
        val device = Device(make = "Acme", model = "Phone 2")
        // update may return null instead of a Job, hence ?.join(); runBlocking waits until the
        // outcome has printed.
        runBlocking { device.update(context, outcome { println("  update: $it") })?.join() }
        println("  gateway holds ${gateway.device}")
        runBlocking { device.addAssociation(context, "car-1", outcome { println("  add car-1: $it") }).join() }
        println("  associations ${gateway.associations}")
        runBlocking { device.deleteAssociation(context, "car-1", outcome { println("  delete car-1: $it") }).join() }
        // The association was already deleted, so this second call shows the gateway's answer for
        // a missing association.
        runBlocking { device.deleteAssociation(context, "car-1", outcome { println("  delete car-1 again: $it") }).join() }

        println("9. User agent: ${RequestUtilities().generateXUserAgentHeader(AdvertisingIdClient.Info("ad-id-1", false))}")

        println("10. After the JWT expired:")
        // The token is captured before expiry so the comparison below shows whether the next
        // request saved a new one.
        val before = settings.savedJWTToken
        gateway.expireJwt()
        println("  visits ${await { done -> prefs.getInt("visits", 0, value(done)) }}, JWT renewed: ${before != settings.savedJWTToken}")
        gateway.stop()
    }
}
