package com.app.backup.backup

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.app.backup.backup.Activities.SplashActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The app's host for trying it by hand (README, "Start"): Robolectric creates MyApplication and
 * launches the launcher SplashActivity; the screen (texts, buttons, fields, dialogs, toasts) is
 * printed after every command read from standard input:
 *   tap TEXT|ID      click the view with that text or id (a list row: its text)
 *   hold TEXT|ID     long-press it
 *   type ID TEXT     put TEXT into the field with that id
 *   back             press Back
 *   quit
 * SMS codes that the cloud stand-in "sends" are printed as they arrive.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val outbox = File(System.getProperty("cloud.data"), "outbox.txt")
    private var smsSeen = 0
    private var lastToast: CharSequence? = null

    @Test
    fun run() {
        Cloud.storage(allFilesAccess = true)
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
                    "back" -> top().onBackPressed()
                    "" -> {}
                    else -> println("Commands: tap TEXT|ID, hold TEXT|ID, type ID TEXT, back, quit")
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

    /** Runs the main looper until the app has been quiet for a while, following started and finished screens. */
    private fun settle() {
        var quiet = 0
        while (quiet < 15) {
            ShadowLooper.idleMainLooper()
            val app = shadowOf(RuntimeEnvironment.getApplication())
            val started = if (app.peekNextStartedService() == null) app.nextStartedActivity else null
            if (app.peekNextStartedService() != null) {
                Cloud.startServices()
                quiet = 0
            } else if (started != null && started.component != null) {
                stack.lastOrNull()?.pause()?.stop()
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(started.component!!.className) as Class<Activity>
                stack.add(Robolectric.buildActivity(type, started).setup())
                quiet = 0
            } else if (stack.isNotEmpty() && top().isFinishing) {
                stack.removeAt(stack.size - 1).pause().stop().destroy()
                stack.lastOrNull()?.restart()?.resume()
                quiet = 0
            } else {
                quiet++
            }
            if (stack.isEmpty()) return
            Thread.sleep(100)
        }
    }

    private fun windows(): List<View> =
        listOf(top().window.decorView) + ShadowDialog.getShownDialogs().filter(Dialog::isShowing).map { it.window!!.decorView }

    private fun views(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    private fun idOf(view: View): String =
        if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""

    private fun find(name: String): View {
        val shown = windows().reversed().flatMap(::views).filter(View::isShown)
        val view = shown.firstOrNull { idOf(it) == name } ?: shown.firstOrNull { it is TextView && it.text.toString() == name }
            ?: throw IllegalArgumentException("Nothing shown is called \"$name\"")
        var target = view
        while (!target.isClickable && !target.isLongClickable && target.parent is View) target = target.parent as View
        return if (target.isClickable || target.isLongClickable) target else view
    }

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
            for (view in views(window).filter(View::isShown)) {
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
