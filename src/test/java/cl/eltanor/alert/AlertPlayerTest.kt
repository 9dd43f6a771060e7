/*
 * Checks AlertPlayer through the main screen. After MainActivity launches and speech init
 * completes, the test-alert button must speak, beep once and vibrate, and each switch must silence
 * only its own channel. Robolectric shadows record what was spoken, played and vibrated.
 */
package cl.eltanor.alert

import android.os.Vibrator
import android.speech.tts.TextToSpeech
import android.view.View

import java.util.Locale

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.ShadowVibrator

@RunWith(RobolectricTestRunner::class)
class AlertPlayerTest {
    private lateinit var screen: View
    /**
     * Getters, so each access reads the latest speech engine instance and the app vibrator's
     * shadow.
     */
    private val tts get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    private val vibrator get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator::class.java))

    @Before
    fun openWithVoice() {
        screen = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        // Spanish is registered before the init callback, since onInit sets it and only counts the
        // voice ready when it is available.
        ShadowTextToSpeech.addLanguageAvailability(Locale("es"))
        // The init callback is fired by hand with SUCCESS.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // Waits until the voice placeholder text has been replaced by the init result.
        waitUntil { screen.all<android.widget.TextView>().none { it.text == "Preparando voz…" } }
    }

    @Test
    fun testAlertSpeaksBeepsAndVibrates() {
        screen.withText("Voz lista")
        screen.withText("Probar alerta").performClick()
        assertEquals("¡Cuidado! Jungla cerca de mid", tts.lastSpokenText)
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
        assertTrue(vibrator.pattern.isNotEmpty())
    }

    @Test
    fun eachSwitchSilencesItsChannel() {
        screen.withText("Voz").performClick()
        screen.withText("Probar alerta").performClick()
        // With voice off nothing was spoken, while the single tone shows that beeps stayed on.
        assertNull(tts.lastSpokenText)
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)

        screen.withText("Voz").performClick()
        screen.withText("Pitidos").performClick()
        screen.withText("Vibración").performClick()
        // Shadows are reset so only the next alert's tone and vibration are checked.
        ShadowToneGenerator.reset()
        ShadowVibrator.reset()
        screen.withText("Probar alerta").performClick()
        assertEquals("¡Cuidado! Jungla cerca de mid", tts.lastSpokenText)
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())
        assertNull(vibrator.pattern)
    }
}
