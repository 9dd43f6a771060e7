/*
 * Drives the monitor activity end to end under Robolectric. The setup step saves a jungler icon
 * and settings that place the minimap quad, and registers a back camera; each test then launches
 * the activity through its full lifecycle. Frames are built as NV21 bytes and handed to the
 * camera's preview callback. The test waits for the activity's busy flag to clear and advances the
 * main looper, so results reach the screen and the speech shadow. Other tests drag a quad corner
 * with touch events, check that the main screen's saves keep it, and check that a denied camera
 * permission shows its message.
 */
package cl.eltanor.alert

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.Camera
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.MotionEvent
import android.widget.TextView

import java.time.Duration
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

import eltanor.core.AppSettings
import eltanor.core.Minimaps
import eltanor.core.Point
import eltanor.core.Quad
import eltanor.core.RgbImage

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MonitorActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Seed 1 is the jungler's face, and every minimap with a sighting draws this same face, so the
     * saved icon matches one ring.
     */
    private val face = Minimaps.face(1)

    @Before
    fun savedChampion() {
        val icon = Bitmap.createBitmap(face.pixels, face.width, face.height, Bitmap.Config.ARGB_8888)
        // Saved as a lossless PNG where Prefs.junglerIconFile points; the sighting test relies on
        // this file matching face(1).
        Prefs.junglerIconFile(app).outputStream().use { icon.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The minimap fills the middle of a 640×480 preview: x 160..480, y 80..400.
        Prefs.save(app, AppSettings(championId = "Khazix", championName = "Kha'Zix", quad = Quad.rect(0.25, 1.0 / 6, 0.75, 5.0 / 6)))
        // Registers one back-facing camera at index 0 with the shadow, so a launched activity has
        // a camera to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
    }

    /**
     * setup() runs create, start, postCreate, resume and makes the window visible, so views have
     * their sizes when a test reads them.
     */
    private fun launch(): Activity = Robolectric.buildActivity(MonitorActivity::class.java).setup().get()

    /** The frame as the camera gives it: NV21, Y then V/U for each 2×2 block. */
    private fun nv21(img: RgbImage): ByteArray {
        val w = img.width
        val out = ByteArray(w * img.height * 3 / 2)
        for (i in img.pixels.indices) {
            val p = img.pixels[i]
            // BT.601 luma weights, truncated by toInt; toByte keeps the low 8 bits, so 255 becomes
            // the signed byte −1, as NV21 expects.
            out[i] = (0.299 * RgbImage.red(p) + 0.587 * RgbImage.green(p) + 0.114 * RgbImage.blue(p)).toInt().toByte()
        }
        for (y in 0 until img.height step 2) for (x in 0 until w step 2) {
            var r = 0; var g = 0; var b = 0
            // Offsets 0, 1, w and w+1 are the four pixels of the block whose top-left is (x, y).
            for (k in listOf(0, 1, w, w + 1)) {
                val p = img.pixels[y * w + x + k]
                r += RgbImage.red(p); g += RgbImage.green(p); b += RgbImage.blue(p)
            }
            // The sums cover four pixels, so dividing by 4 gives the luma of the block's mean
            // colour.
            val luma = (0.299 * r + 0.587 * g + 0.114 * b) / 4
            // The chroma row for block row y/2 holds w bytes, V at the even index and U at the odd
            // one after it; the integer r/4 drops fractions, and coerceIn keeps the value in the
            // 0..255 range.
            out[w * img.height + (y / 2) * w + x] = (128 + 0.713 * (r / 4 - luma)).toInt().coerceIn(0, 255).toByte()
            out[w * img.height + (y / 2) * w + x + 1] = (128 + 0.564 * (b / 4 - luma)).toInt().coerceIn(0, 255).toByte()
        }
        return out
    }

    @Test
    fun cameraFramesBecomeSpokenAlerts() {
        // Granted before launch. aRefusedCameraPermissionIsShown launches without it and sees a
        // permission request instead.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = launch()
        ShadowTextToSpeech.addLanguageAvailability(Locale("es"))
        // Spanish is registered as available first, then the shadow's init listener is fired by
        // hand with SUCCESS, so speech is ready before any frame arrives.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        // Reads the activity's private camera and busy fields by reflection; renaming either field
        // breaks this test at run time.
        val camera = shadowOf(ReflectionHelpers.getField<Camera>(activity, "camera"))
        val busy = ReflectionHelpers.getField<AtomicBoolean>(activity, "busy")
        // A lambda, so each call walks the current view tree again and sees the texts as they are
        // now.
        val texts = { activity.window.decorView.all<TextView>().map { it.text.toString() } }
        fun deliver(mm: RgbImage) {
            // At scale 1.0 and offset (160, 80), the 320-pixel map covers x 160..480 and y
            // 80..400, the same area the saved quad marks.
            camera.invokePreviewCallback(nv21(Minimaps.framed(mm, 640, 480, 160, 80, 1.0)))
            // waitUntil idles the main looper between polls, so work posted back from the
            // background thread runs before the flag is checked again.
            waitUntil { !busy.get() }
            // Moves the paused main looper's clock on by 250 ms, so time passes between frames and
            // delayed posts to the UI run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        }

        // A ringless map: the status reads not visible and nothing has been spoken yet.
        deliver(Minimaps.minimap())
        assertTrue(texts().contains("Jungla no visible · Lado: Automático"))
        assertEquals(null, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)

        val map = Minimaps.minimap(Triple(96.0, 144.0, face), Triple(224.0, 200.0, Minimaps.face(4)))
        // Delivered twice because an appearance needs two consistent samples before it is
        // announced.
        deliver(map)
        deliver(map)
        assertEquals("Jungla en jungla azul top", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        assertTrue(texts().contains("Jungla a la vista · jungla azul top · Lado: Automático"))
    }

    @Test
    fun aDraggedCornerIsKept() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // MainActivity is paused and stopped so it can be brought back after the monitor, as when
        // the user returns to it.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop()
        val overlay = launch().window.decorView.tree().single { it.javaClass.simpleName == "Overlay" }
        val (w, h) = overlay.width.toFloat() to overlay.height.toFloat()
        val t = SystemClock.uptimeMillis()
        // The press starts at (0.26, 0.17), close to the top-left corner (0.25, 0.167), and the
        // finger lifts at (0.1, 0.05), so that corner should end there.
        for ((action, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, 0.26f, 0.17f), Triple(MotionEvent.ACTION_MOVE, 0.2f, 0.1f), Triple(MotionEvent.ACTION_UP, 0.1f, 0.05f))) {
            // All events share the down time t and meta state 0; coordinates are fractions scaled
            // to the overlay's pixel size.
            overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x * w, y * h, 0))
        }
        val tl = Prefs.load(app).quad!!.tl
        assertEquals(0.1, tl.x, 0.01)
        assertEquals(0.05, tl.y, 0.01)

        // Back on the main screen, a changed switch saves the settings without losing the corners.
        main.restart().start().resume().get().window.decorView.withText("Pitidos").performClick()
        launch()
        // The bottom-right corner was never dragged, so it must keep the saved (0.75, 5/6).
        assertEquals(Point(0.75, 5.0 / 6), Prefs.load(app).quad!!.br)
        assertEquals(0.1, Prefs.load(app).quad!!.tl.x, 0.01)
    }

    @Test
    fun aRefusedCameraPermissionIsShown() {
        // No permission was granted, so launching must ask for the camera.
        val activity = launch()
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        // withText fails with NoSuchElementException when no view shows the text, so this line is
        // the assertion.
        activity.window.decorView.withText("Sin permiso de cámara: no se puede mirar el minimapa.")
    }
}
