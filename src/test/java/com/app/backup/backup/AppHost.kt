package com.app.backup.backup

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.app.backup.backup.Activities.SplashActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The app's host for trying it by hand (README, "Start"): Robolectric creates MyApplication and
 * launches the launcher SplashActivity on a tall screen, with the device's storage in the folder
 * `device.dir`, two contacts and a few apps; the screen (texts, buttons, fields, dialogs, toasts)
 * is printed after every command read from standard input:
 *   tap TEXT|ID      click the view with that text or id (a list row: its text)
 *   tap ROW / TEXT|ID  click it inside the list row that shows the text ROW
 *   hold TEXT|ID     long-press it
 *   type ID TEXT     put TEXT into the field with that id
 *   pick PATH        answer the app's request for a file (an image for the picker) with this file
 *   open SCREEN      open a screen by its class name, as `am start` does
 *   back             press Back (closes a dialog first)
 *   quit
 * SMS codes that the cloud stand-in "sends" are printed as they arrive. As the system does, the host
 * grants requested permissions, hands a finished screen's result to the screen below it,
 * unregisters its receivers, and prints what the app asks of other apps.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h4000dp")
class AppHost {
    private val app = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val answered = HashSet<Any>()
    private var fileRequest: Pair<Activity, Intent>? = null
    private val outbox = File(System.getProperty("cloud.data"), "outbox.txt")
    private var smsSeen = 0
    private var lastToast: CharSequence? = null

    @Test
    fun run() {
        Cloud.storage(allFilesAccess = true)
        ShadowEnvironment.setExternalStorageDirectory(File(System.getProperty("device.dir")).apply { mkdirs() }.toPath())
        Cloud.contacts()
        Cloud.installApps()
        smsSeen = if (outbox.exists()) outbox.readLines().size else 0
        stack.add(Robolectric.buildActivity(SplashActivity::class.java).setup())
        settle()
        show()
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            val line = input.readLine()?.trim() ?: break
            if (line == "quit") break
            val words = line.split(" ", limit = 3)
            try {
                when (words[0]) {
                    "tap" -> find(line.substringAfter(" ")).performClick()
                    "hold" -> find(line.substringAfter(" ")).performLongClick()
                    "type" -> (find(words[1]) as EditText).setText(words.getOrElse(2) { "" })
                    "pick" -> pick(File(line.substringAfter(" ")))
                    "open" -> open(words[1])
                    "back" -> dialogs().lastOrNull()?.onBackPressed() ?: top().onBackPressed()
                    "" -> {}
                    else -> println("Commands: tap TEXT|ID, tap ROW / TEXT|ID, hold TEXT|ID, type ID TEXT, pick PATH, open SCREEN, back, quit")
                }
            } catch (e: Exception) {
                println("! $e")
            }
            settle()
            show()
        }
        stack.asReversed().forEach { runCatching { it.pause().stop().destroy() } }
    }

    private fun top(): Activity = stack.last().get()

    private fun pick(file: File) {
        val (asking, request) = fileRequest ?: throw IllegalStateException("Nothing asks for a file")
        require(file.isFile) { "No file $file" }
        fileRequest = null
        shadowOf(asking).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun open(screen: String) {
        val screens = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_ACTIVITIES).activities
        val name = screens.firstOrNull { it.name == screen || it.name.endsWith(".$screen") }?.name
            ?: throw IllegalArgumentException("No screen is called \"$screen\"")
        app.startActivity(Intent().setClassName(app, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** What the app asked of another app: its action, data and extras. */
    private fun describe(intent: Intent): String =
        listOfNotNull(intent.action, intent.dataString, intent.type).joinToString(" ") + (intent.extras?.let { extras ->
            extras.keySet().joinToString("") { key -> extras.get(key).let { " $key=" + if (it is Intent) "[${describe(it)}]" else it } }
        } ?: "")

    /** Runs the main looper until the app has been quiet for a while, following started and finished screens. */
    private fun settle() {
        var quiet = 0
        while (quiet < 15) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            if (stack.isNotEmpty()) windows().forEach { it.draw(Canvas()) } // a frame: scrolls and animations move on
            val system = shadowOf(app)
            val started = if (system.peekNextStartedService() == null) system.nextStartedActivity else null
            val permissions = if (stack.isEmpty()) null else shadowOf(top()).lastRequestedPermission
            val finishing = stack.indexOfFirst { it.get().isFinishing }
            if (system.peekNextStartedService() != null) {
                Cloud.startServices()
                quiet = 0
            } else if (started != null && started.component != null) {
                stack.lastOrNull()?.pause()?.stop()
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(started.component!!.className) as Class<Activity>
                stack.add(Robolectric.buildActivity(type, started).setup())
                quiet = 0
            } else if (started != null && started.action != PackageManager.ACTION_REQUEST_PERMISSIONS) {
                if (started.action == Intent.ACTION_GET_CONTENT) {
                    fileRequest = top() to started
                    println("The app asks for a file (${started.type}): answer with pick PATH")
                } else {
                    println("Asked of another app: ${describe(started)}")
                }
            } else if (permissions != null && answered.add(permissions)) {
                system.grantPermissions(*permissions.requestedPermissions)
                top().onRequestPermissionsResult(permissions.requestCode, permissions.requestedPermissions,
                    IntArray(permissions.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
                quiet = 0
            } else if (finishing >= 0) {
                val wasTop = finishing == stack.lastIndex
                val controller = stack.removeAt(finishing)
                val finished = (if (wasTop) controller.pause().stop() else controller).destroy().get()
                Cloud.unregisterReceivers(finished)
                if (wasTop) {
                    stack.lastOrNull()?.restart()?.also { below ->
                        runCatching { shadowOf(below.get()).receiveResult(finished.intent, shadowOf(finished).resultCode, shadowOf(finished).resultIntent) }
                    }?.resume()
                }
                quiet = 0
            } else {
                quiet++
            }
            if (stack.isEmpty()) return
            Thread.sleep(100)
        }
    }

    /** The screen a context belongs to, if any. */
    private fun screenOf(context: Context): Context =
        if (context is ContextWrapper && context !is Activity) screenOf(context.baseContext) else context

    /** The dialogs shown over the top screen, oldest first. */
    private fun dialogs(): List<Dialog> =
        ShadowDialog.getShownDialogs().filter { it.isShowing && screenOf(it.context).let { screen -> screen !is Activity || screen === top() } }

    private fun windows(): List<View> = listOf(top().window.decorView) + dialogs().map { it.window!!.decorView }

    private fun views(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    /** Shown and inside its window, not on a page scrolled aside. */
    private fun onScreen(view: View): Boolean {
        val at = IntArray(2).also(view::getLocationInWindow)
        return view.isShown && at[0] >= 0 && at[0] < view.rootView.width && at[1] < view.rootView.height
    }

    private fun idOf(view: View): String =
        if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""

    /** The view called NAME, or for "ROWTEXT / NAME", the one called NAME in the list row that shows ROWTEXT. */
    private fun find(name: String): View {
        val rowText = name.substringBefore(" / ", "")
        val roots = if (rowText.isEmpty()) windows().reversed() else listOf(rowShowing(rowText))
        val view = named(roots, name.substringAfter(" / "))
        var target = view
        while (!target.isClickable && !target.isLongClickable && target.parent is View) target = target.parent as View
        return if (target.isClickable || target.isLongClickable) target else view
    }

    private fun named(roots: List<View>, name: String): View {
        val shown = roots.flatMap(::views).filter(::onScreen)
        return shown.firstOrNull { idOf(it) == name } ?: shown.firstOrNull { it is TextView && it.text.toString() == name }
            ?: throw IllegalArgumentException("Nothing shown is called \"$name\"")
    }

    /** The list row that holds the view called NAME. */
    private fun rowShowing(name: String): View =
        generateSequence(named(windows().reversed(), name)) { it.parent as? View }
            .firstOrNull { it.parent is RecyclerView || it.parent is AdapterView<*> }
            ?: throw IllegalArgumentException("\"$name\" is not in a list row")

    private fun show() {
        if (stack.isEmpty()) {
            println("(the app has closed)")
            return
        }
        if (outbox.exists()) {
            val lines = outbox.readLines()
            lines.drop(smsSeen).forEach { println("SMS to ${it.substringBefore(" ")}: your code is ${it.substringAfter(" ")}") }
            smsSeen = lines.size
        }
        println("== ${top().javaClass.simpleName}")
        windows().forEachIndexed { index, window ->
            if (index > 0) println("-- dialog")
            for (view in views(window).filter(::onScreen)) {
                val id = idOf(view).let { if (it.isEmpty()) "" else "#$it" }
                when (view) {
                    is EditText -> println("  [field$id] ${view.text}")
                    is TextView -> if (view.text.isNotEmpty() || id.isNotEmpty()) {
                        println("  " + (if (view.isClickable) "[${view.text}]$id" else "${view.text} $id").trim())
                    }
                    is ImageView -> if (id.isNotEmpty()) println("  (image$id)")
                }
            }
        }
        val toast = ShadowToast.getTextOfLatestToast()
        if (toast != null && toast != lastToast) println("  toast: $toast")
        lastToast = toast
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.exit(if (JUnitCore.runClasses(AppHost::class.java).wasSuccessful()) 0 else 1)
        }
    }
}
