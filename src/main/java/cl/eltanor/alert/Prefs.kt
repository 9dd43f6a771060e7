/*
 * Persists AppSettings as a flat map of strings in one private preferences file; load drops any
 * non-string value. The chosen jungler icon is kept as a file in the app's storage.
 */
package cl.eltanor.alert

import android.content.Context

import java.io.File

import eltanor.core.AppSettings

/** Guarda los ajustes en SharedPreferences y el ícono del jungla en los archivos de la app. */
object Prefs {
    private const val FILE = "ajustes"

    /** Los ajustes guardados; lo que falte toma su valor por defecto. */
    fun load(context: Context): AppSettings =
        AppSettings.fromMap(
            context.getSharedPreferences(FILE, Context.MODE_PRIVATE).all
                .mapNotNull { (k, v) -> (v as? String)?.let { k to it } }.toMap(),
        )

    /** Reescribe todo: una clave que [AppSettings.toMap] omite (campeón o quad nulos) se borra. */
    fun save(context: Context, settings: AppSettings) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().apply {
            // An editor's clear takes effect before its puts whatever the call order, so only the
            // new map's keys survive; apply writes asynchronously.
            clear()
            settings.toMap().forEach { (k, v) -> putString(k, v) }
        }.apply()
    }

    /** Ícono del jungla elegido. */
    fun junglerIconFile(context: Context) = File(context.filesDir, "jungla.png")
}
