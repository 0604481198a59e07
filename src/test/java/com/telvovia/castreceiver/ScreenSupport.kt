package com.telvovia.castreceiver

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.io.File

/** Reads and drives a Compose screen under Robolectric, as a person would: texts, clicks, a picture. */
object ScreenSupport {

    /**
     * Starts [type] through its lifecycle. The app's beacons animate forever, so frames come only as the clock
     * moves (a paused Choreographer); [idle] moves it on.
     */
    fun <T : Activity> start(type: Class<T>): T {
        ShadowChoreographer.setPaused(true)
        return Robolectric.buildActivity(type).setup().get().also { idle() }
    }

    /** Lets a second of the app's time pass: tasks, frames and animations run. */
    fun idle() = repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

    fun root(activity: Activity): ViewRootForTest = find(activity.window.decorView)!!

    /** The activity's Compose root and those of the dialogs it shows, topmost first. */
    private fun roots(activity: Activity): List<ViewRootForTest> =
        ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed().mapNotNull { d -> d.window?.decorView?.let(::find) } +
            root(activity)

    private fun allNodes(activity: Activity): List<SemanticsNode> =
        roots(activity).flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    private fun find(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun nodes(activity: Activity): List<Pair<String, SemanticsNode>> =
        allNodes(activity).flatMap { n ->
            ((n.config.getOrNull(SemanticsProperties.Text) ?: emptyList()).map { it.text } +
                (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())).map { it to n }
        }

    /** Every text and content description on screen. */
    fun texts(activity: Activity): List<String> = nodes(activity).map { it.first }

    /** Clicks the [index]th clickable node that shows [text]. */
    fun click(activity: Activity, text: String, index: Int = 0) {
        val node = nodes(activity).filter { it.first == text && SemanticsActions.OnClick in it.second.config }.getOrNull(index)?.second
            ?: error("Nothing clickable shows '$text' in ${texts(activity)}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle(activity)
    }

    /**
     * Lets time pass, then lays the screen out: Robolectric draws no frames, so a layout that Compose
     * leaves for the next draw (such as a rail that has just appeared) would never be placed.
     */
    @OptIn(androidx.compose.ui.InternalComposeUiApi::class, androidx.compose.ui.ExperimentalComposeUiApi::class)
    fun settle(activity: Activity) {
        idle()
        roots(activity).forEach { it.measureAndLayoutForTest() }
    }

    /** Scrolls the first horizontal rail on screen to its [index]th item. */
    fun scrollRail(activity: Activity, index: Int) {
        val rail = allNodes(activity).first { SemanticsProperties.HorizontalScrollAxisRange in it.config }
        rail.config[SemanticsActions.ScrollToIndex].action!!.invoke(index)
        settle(activity)
    }

    /** Whether the first node showing [text] takes clicks. */
    fun enabled(activity: Activity, text: String): Boolean =
        nodes(activity).first { it.first == text }.second.config.let { SemanticsProperties.Disabled !in it }

    /** Flips the [index]th switch on screen. */
    fun toggle(activity: Activity, index: Int = 0) {
        val node = allNodes(activity).filter { SemanticsProperties.ToggleableState in it.config }[index]
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /**
     * Adds a receiver on 127.0.0.1 through the Send tab's "Add by IP" dialog; an empty [port] or [name] keeps the
     * dialog's, and no [badge] keeps its first protocol (Google Cast).
     */
    fun addByHand(activity: Activity, badge: String?, port: String = "", name: String = "") {
        click(activity, "Add by IP")
        type(activity, "127.0.0.1", 0)
        if (port.isNotEmpty()) type(activity, port, 1)
        if (name.isNotEmpty()) type(activity, name, 2)
        badge?.let { click(activity, it) }
        click(activity, "Add")
    }

    /** Types [text] into the [index]th text field. */
    fun type(activity: Activity, text: String, index: Int = 0) {
        val node = allNodes(activity).filter { SemanticsActions.SetText in it.config }[index]
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle(activity)
    }

    /** Draws the Compose view into a PNG (needs NATIVE graphics mode). */
    fun screenshot(activity: Activity, file: File) {
        val view = root(activity).view
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
