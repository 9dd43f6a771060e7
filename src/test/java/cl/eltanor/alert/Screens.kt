/*
 * Helpers for tests that run on the main looper: tree flattens a view hierarchy depth-first, all
 * and withText filter that list, and waitUntil pumps the looper while polling a condition set by
 * background work.
 */
package cl.eltanor.alert

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import org.robolectric.Shadows.shadowOf

/** This view and all under it, in layout order. */
fun View.tree(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

/** Every view of type [T] under this one, in layout order. */
inline fun <reified T : View> View.all(): List<T> = tree().filterIsInstance<T>()

/** The text view (button, switch) that shows [text]. */
fun View.withText(text: String): TextView = all<TextView>().first { it.text.toString() == text }

/** Runs the main looper until [done], while the app's background thread works. */
fun waitUntil(done: () -> Boolean) {
    // A 30-second limit; when it passes, check throws IllegalStateException with the message
    // "timeout".
    val end = System.currentTimeMillis() + 30_000
    while (true) {
        // Runs the tasks posted to the main looper before each check, so results sent from the
        // background thread are handled first.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timeout" }
        Thread.sleep(10)
    }
}
