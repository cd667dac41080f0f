package com.app.backup.backup

import android.app.Activity
import android.app.AppOpsManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.ContactsContract
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowEnvironment
import com.amplifyframework.auth.AuthUserAttribute
import com.amplifyframework.auth.AuthUserAttributeKey
import com.amplifyframework.auth.options.AuthSignUpOptions
import com.amplifyframework.core.Amplify
import com.app.backup.backup.Services.SharedPreferenceManager
import org.robolectric.shadows.ShadowLooper
import java.io.File
import org.junit.Assert.assertEquals
import java.net.Socket

/**
 * Test helpers around the cloud stand-in that the build starts (stubs/server/CloudServer.java):
 * its data folder, the SMS outbox, and waiting while callbacks arrive on the main looper.
 */
object Cloud {
    val data = File(System.getProperty("cloud.data"))

    init {
        waitUntil("the cloud stand-in to listen", 60_000) {
            listOf(8301, 443).all { port -> runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
        }
    }

    fun s3(key: String) = File(data, "s3/" + Constants.BUCKET_NAME + "/" + key)

    fun record(id: String) = File(data, "appsync/BackupAppUserInfo/" + java.net.URLEncoder.encode(id, "UTF-8") + ".json")

    /** The codes "sent" to a phone number, oldest first. */
    fun codes(phone: String): List<String> {
        val outbox = File(data, "outbox.txt")
        if (!outbox.exists()) return emptyList()
        return outbox.readLines().map { it.split(" ") }.filter { it[0] == phone }.map { it[1] }
    }

    /** A phone number no test has used yet. */
    fun newPhone(): String = "+1555" + (System.nanoTime() % 10_000_000).toString().padStart(7, '0')

    /** Runs an Amplify call and waits for its answer: the result, or the error thrown. */
    fun <T> call(what: String, start: (onResult: (T) -> Unit, onError: (Exception) -> Unit) -> Unit): T {
        var result: Result<T>? = null
        start({ result = Result.success(it) }, { result = Result.failure(it) })
        waitUntil(what) { result != null }
        return result!!.getOrThrow()
    }

    fun signOut() = call<Any>("sign out") { ok, error -> Amplify.Auth.signOut({ ok(Unit) }, error) }

    fun signedIn() = call<Boolean>("auth session") { ok, error -> Amplify.Auth.fetchAuthSession({ ok(it.isSignedIn) }, error) }

    /** A new user, signed up, confirmed and signed in through Amplify with the SMS codes. */
    fun signedInUser(context: Context): String {
        val phone = newPhone()
        val options = AuthSignUpOptions.builder()
            .userAttributes(listOf(AuthUserAttribute(AuthUserAttributeKey.phoneNumber(), phone))).build()
        signOut()
        call<Any>("sign up") { ok, error -> Amplify.Auth.signUp(phone, "Password123", options, ok, error) }
        call<Any>("confirm") { ok, error -> Amplify.Auth.confirmSignUp(phone, codes(phone).last(), ok, error) }
        call<Any>("sign in") { ok, error -> Amplify.Auth.signIn(phone, "Password123", ok, error) }
        call<Any>("SMS code") { ok, error -> Amplify.Auth.confirmSignIn(codes(phone).last(), ok, error) }
        SharedPreferenceManager(context).setPhoneNumber(phone)
        return phone
    }

    /** The device's storage as the app sees it: a primary volume, with all-files access granted or not. */
    fun storage(allFilesAccess: Boolean) {
        ShadowEnvironment.addExternalDir("emulated")
        val app = RuntimeEnvironment.getApplication()
        Shadows.shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            app.applicationInfo.uid, app.packageName, if (allFilesAccess) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED)
    }

    /** The device's contacts: two people with a number each, and their vCards. */
    class Contacts : ContentProvider() {
        private val people = listOf(Triple("1", "Bob Stone", "+15550111"), Triple("2", "Eve Park", "+15550122"))

        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                return MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER)).apply {
                    people.filter { it.first == args!![0] }.forEach { addRow(arrayOf(it.third)) }
                }
            }
            return MatrixCursor(arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.LOOKUP_KEY)).apply {
                people.forEach { addRow(arrayOf(it.first, it.second, "1", "lookup" + it.first)) }
            }
        }

        override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor {
            val person = people.single { "lookup" + it.first == uri.lastPathSegment }
            val card = File(context!!.cacheDir, "card" + person.first + ".vcf")
            card.writeText("BEGIN:VCARD\nVERSION:3.0\nFN:${person.second}\nTEL:${person.third}\nEND:VCARD\n")
            return AssetFileDescriptor(ParcelFileDescriptor.open(card, ParcelFileDescriptor.MODE_READ_ONLY), 0, card.length())
        }

        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    fun contacts() {
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
    }

    /** Apps installed besides this one: Notes and Maps, and the system app Phone, each with its APK file. */
    fun installApps() {
        val app = RuntimeEnvironment.getApplication()
        for ((name, system) in listOf("Notes" to false, "Maps" to false, "Phone" to true)) {
            val apk = File(app.cacheDir, "$name.source.apk").apply { writeText("apk of $name") }
            Shadows.shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = "com.example." + name.lowercase()
                applicationInfo = ApplicationInfo().apply {
                    packageName = "com.example." + name.lowercase()
                    sourceDir = apk.path
                    nonLocalizedLabel = name
                    flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
                }
            })
        }
    }

    private val services = ArrayList<ServiceController<Service>>()

    /** Starts, as the system would, the services that the app asked to start. */
    fun startServices() {
        destroyStoppedServices()
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val intent = Shadows.shadowOf(app).nextStartedService ?: return
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            services.add(Robolectric.buildService(type, intent).create().startCommand(0, 1))
        }
    }

    /** The object a receiver was made in (its enclosing instance), if any. */
    private fun owner(receiver: Any): Any? =
        receiver.javaClass.declaredFields.firstOrNull { it.name == "this$0" }?.apply { isAccessible = true }?.get(receiver)

    /**
     * Destroys, as the system would, the started services that have stopped themselves, with the
     * receivers they left registered.
     */
    private fun destroyStoppedServices() {
        services.filter { Shadows.shadowOf(it.get()).isStoppedBySelf }.forEach { controller ->
            services.remove(controller)
            unregisterReceivers(controller.destroy().get())
        }
    }

    /** The extras of every progress broadcast the services send from now on. */
    fun progress() = ArrayList<Bundle>().also { progress ->
        ContextCompat.registerReceiver(RuntimeEnvironment.getApplication(), object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { progress.add(intent.extras!!) }
        }, IntentFilter("com.app.test.backupp.progress"), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /** The broadcast that hands the chosen files to a started service. */
    fun data() = Intent("com.app.test.backupp.data").setPackage(RuntimeEnvironment.getApplication().packageName)

    /** How many receivers that were made in this object are registered. */
    fun receivers(owner: Any) = Shadows.shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.count { owner(it.broadcastReceiver) === owner }

    /** Leaves the screen and comes back to it, as switching apps would; it then has the receivers it had. */
    fun leaveAndReturn(screen: ActivityController<out Activity>) {
        val before = receivers(screen.get())
        screen.pause().stop().restart().resume()
        assertEquals(before, receivers(screen.get()))
    }

    /** Unregisters, as the system does when it destroys a service or screen, the receivers it left registered. */
    fun unregisterReceivers(destroyed: Context) {
        val app = RuntimeEnvironment.getApplication()
        Shadows.shadowOf(app).registeredReceivers.filter { owner(it.broadcastReceiver) === destroyed }
            .forEach { app.unregisterReceiver(it.broadcastReceiver) }
    }

    /** Taps a list row: the view with the given id inside the row at that position. */
    fun tapRow(list: RecyclerView, position: Int, id: Int) {
        list.scrollToPosition(position)
        waitUntil("row $position") { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(id).performClick()
    }

    /** The screen an activity opened last, by class name. */
    fun opened(activity: Activity): String? = Shadows.shadowOf(activity).nextStartedActivity?.component?.className

    /** Lets callbacks arrive for a while when there is nothing to wait for but time. */
    fun idle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        waitUntil("$millis ms to pass", millis + 1000) { System.currentTimeMillis() >= end }
    }

    fun waitUntil(what: String, timeoutMillis: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
            ShadowLooper.idleMainLooper()
            destroyStoppedServices()
            Thread.sleep(50)
        }
    }
}
