/*
 * Drives MainActivity under Robolectric against real preferences and app files. It covers the
 * screen's sections, the champion picker's search and icon saving, settings kept across a
 * relaunch, and the guard that opens the camera screen only when a champion and its icon exist.
 * Tests prepare state through Prefs and AndroidAssets before launching and read it back the same
 * way after acting, so each one checks the stored result and not only the visible widgets.
 */
package cl.eltanor.alert

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.Switch

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

import eltanor.core.AppSettings
import eltanor.core.Role
import eltanor.core.Sensitivity
import eltanor.core.Side

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun launch(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * The catalogue line means the seven bundled champions have loaded; tests wait for it before
     * touching the picker.
     */
    private fun loaded(a: Activity) = waitUntil { a.window.decorView.all<android.widget.TextView>().any { it.text == "7 campeones · incluido" } }

    @Test
    fun mainScreenOpens() {
        // Saved before launch so the first spinner must come up on Top.
        Prefs.save(context, AppSettings(role = Role.TOP))
        val activity = launch()
        loaded(activity)
        val root = activity.window.decorView
        for (title in listOf("LoL Gank Alert", "1 · JUNGLA ENEMIGO", "2 · TU PARTIDA", "ALERTAS", "Sin elegir")) root.withText(title)
        assertEquals("Top", root.all<Spinner>()[0].selectedItem)

        // The picture of the screen that the start command leaves under target/.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        // A relative path, resolved against the test's working directory.
        File("target/main-screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun pickingAChampionSearchesTheListAndSavesItsIcon() {
        val activity = launch()
        loaded(activity)
        activity.window.decorView.withText("Elegir").performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog().window!!.decorView
        val list = dialog.all<ListView>().single()
        assertEquals(7, list.adapter.count)
        // Lower case with a trailing space must still narrow the list to the single entry Kha'Zix.
        dialog.all<EditText>().single().setText("khaz ")
        assertEquals(listOf("Kha'Zix"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        list.performItemClick(null, 0, 0)
        // The test waits for the stored id rather than assuming the save is immediate.
        waitUntil { Prefs.load(context).championId != null }

        val saved = Prefs.load(context)
        assertEquals("Khazix" to "Kha'Zix", saved.championId to saved.championName)
        // The icon file must match the bundled asset byte for byte.
        assertTrue(Prefs.junglerIconFile(context).readBytes().contentEquals(AndroidAssets(context).read("champions/icons/Khazix.png")))
        activity.window.decorView.withText("Kha'Zix")
    }

    @Test
    fun preferencesAreKeptAcrossRestarts() {
        val first = launch().window.decorView
        val spinners = first.all<Spinner>()
        // Selections are made by index; the assertions below give their labels: Jungla, Rojo
        // (arriba-derecha) and Alta (detecta más).
        spinners[0].setSelection(1)
        spinners[1].setSelection(2)
        spinners[2].setSelection(2)
        // Pitidos starts on and the disappearance warning starts off, as the assertions after
        // relaunch show, so one click flips each.
        first.withText("Pitidos").performClick()
        first.withText("Avisar cuando desaparece (10 s)").performClick()
        // Waits for the sensitivity change to be stored before relaunching.
        waitUntil { Prefs.load(context).sensitivity == Sensitivity.HIGH }

        // A fresh activity must rebuild every widget from what Prefs stored.
        val again = launch().window.decorView
        assertEquals(listOf("Jungla", "Rojo (arriba-derecha)", "Alta (detecta más)"), again.all<Spinner>().map { it.selectedItem })
        assertFalse((again.withText("Pitidos") as Switch).isChecked)
        assertTrue((again.withText("Avisar cuando desaparece (10 s)") as Switch).isChecked)
        val s = Prefs.load(context)
        assertEquals(listOf(Role.JUNGLE, Side.RED), listOf(s.role, s.side))
    }

    @Test
    fun cameraOpensOnlyOnceAChampionAndItsIconAreSaved() {
        val activity = launch()
        activity.window.decorView.withText("Abrir cámara").performClick()
        // Without a champion the button only shows a dialog and starts nothing.
        assertEquals("Primero elige al jungla enemigo.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertNull(shadowOf(activity).nextStartedActivity)

        // Both the saved champion and the icon file are written, the same pair MonitorActivity
        // needs to stay open.
        Prefs.save(context, AppSettings(championId = "Khazix", championName = "Kha'Zix"))
        Prefs.junglerIconFile(context).writeBytes(AndroidAssets(context).read("champions/icons/Khazix.png")!!)
        val ready = launch()
        ready.window.decorView.withText("Abrir cámara").performClick()
        assertEquals(MonitorActivity::class.java.name, shadowOf(ready).nextStartedActivity.component!!.className)
    }
}
