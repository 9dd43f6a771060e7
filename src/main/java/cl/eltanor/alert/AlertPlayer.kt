/*
 * Turns an alert level and text into up to three outputs at once: Spanish speech, a tone and a
 * vibration pattern, each gated by its own switch. The speech engine starts asynchronously. Until
 * its init callback reports success with Spanish available, play skips speech but still beeps and
 * vibrates. A switch change only affects later plays. release comes last, since it shuts down the
 * engine and frees the tone generator that play uses.
 */
package cl.eltanor.alert

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.VibrationEffect
import android.os.Vibrator
import android.speech.tts.TextToSpeech

import java.util.Locale

import eltanor.core.AlertLevel

/**
 * Anuncia las alertas por voz, pitidos y vibración, cada canal según su interruptor.
 * [onStatus] recibe el estado de la voz cuando el motor de voz responde.
 */
class AlertPlayer(context: Context, private val onStatus: (String) -> Unit) {
    private var voice = true
    private var sounds = true
    private var vibrate = true
    @Volatile
    private var voiceReady = false
    private val tone = ToneGenerator(AudioManager.STREAM_ALARM, 100)
    private val vibrator = context.getSystemService(Vibrator::class.java)
    private val tts: TextToSpeech = TextToSpeech(context, ::onInit)

    private fun onInit(status: Int) {
        voiceReady = status == TextToSpeech.SUCCESS &&
            tts.setLanguage(Locale("es")) >= TextToSpeech.LANG_AVAILABLE
        onStatus(if (voiceReady) "Voz lista" else "Voz no disponible: solo pitidos y vibración")
    }

    /** Enciende o apaga la voz para lo que se anuncie después. */
    fun setVoice(on: Boolean) { voice = on }

    /** Enciende o apaga los pitidos. */
    fun setSounds(on: Boolean) { sounds = on }

    /** Enciende o apaga la vibración. */
    fun setVibrate(on: Boolean) { vibrate = on }

    /** Dice [text] (cortando lo anterior), pita y vibra con el patrón de [level]. */
    fun play(level: AlertLevel, text: String) {
        if (voice && voiceReady) tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "alerta")
        if (sounds) {
            when (level) {
                AlertLevel.INFO -> tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
                AlertLevel.WARNING -> tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 400)
                AlertLevel.DANGER -> tone.startTone(ToneGenerator.TONE_CDMA_HIGH_PBX_L, 900)
            }
        }
        if (vibrate) {
            val pattern = when (level) {
                // Waveforms alternate off and on in ms, starting with a 0 ms pause; DANGER gives
                // three 400 ms pulses 150 ms apart, 1500 ms in all.
                AlertLevel.INFO -> longArrayOf(0, 80)
                AlertLevel.WARNING -> longArrayOf(0, 200, 150, 200)
                AlertLevel.DANGER -> longArrayOf(0, 400, 150, 400, 150, 400)
            }
            // Repeat index -1 plays the waveform once; the null-safe call skips vibration when no
            // vibrator service was returned.
            vibrator?.vibrate(VibrationEffect.createWaveform(pattern, -1))
        }
    }

    /** Detiene y libera la voz y el generador de tonos. */
    fun release() {
        tts.stop()
        tts.shutdown()
        tone.release()
    }
}
