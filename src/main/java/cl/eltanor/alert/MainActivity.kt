/*
 * Builds the setup screen in code, loads the champion catalog in the background, and lets the user
 * choose the enemy jungler, role, side and alert preferences before opening the camera monitor.
 * Every control replaces `settings` with an edited AppSettings copy and stores it at once through
 * save(). Catalog loading and icon downloads run on the `bg` executor, and their results reach the
 * views through runOnUiThread. The monitor can be opened only when a champion id is stored and its
 * icon file exists, and selectChampion writes that file before it saves the id.
 */
package cl.eltanor.alert

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

import androidx.activity.ComponentActivity

import java.util.concurrent.Executors

import eltanor.core.AlertLevel
import eltanor.core.AppSettings
import eltanor.core.Champion
import eltanor.core.ChampionCatalog
import eltanor.core.Role
import eltanor.core.Sensitivity
import eltanor.core.Side
import eltanor.core.SpanishMessages

/**
 * Pantalla principal: elegir al jungla enemigo, rol, lado y preferencias,
 * y abrir el monitor de cámara.
 */
class MainActivity : ComponentActivity() {

    /**
     * One worker thread, so the catalog load and icon downloads run one at a time in the order
     * they were submitted.
     */
    private val bg = Executors.newSingleThreadExecutor()
    private lateinit var catalog: ChampionCatalog
    private lateinit var settings: AppSettings
    /**
     * Nullable because it is created only at the end of onCreate, after the views its callback
     * updates exist.
     */
    private var player: AlertPlayer? = null

    private lateinit var champIcon: ImageView
    private lateinit var champName: TextView
    private lateinit var catalogStatus: TextView
    private lateinit var voiceStatus: TextView

    /**
     * Stays empty until loadCatalog succeeds; pickChampion checks this before it opens the picker.
     */
    private var champions: List<Champion> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Barra de estado del mismo color de fondo que la app.
        window.statusBarColor = Ui.BG
        catalog = ChampionCatalog(cacheDir, AndroidAssets(this))
        // Settings must be loaded before buildUi, which reads them for the initial spinner
        // positions and switch states.
        settings = Prefs.load(this)

        // buildUi assigns the lateinit views, so refreshChampion, loadCatalog and the player
        // callback can run only after it.
        setContentView(buildUi())
        refreshChampion()
        loadCatalog()
        // The callback posts through runOnUiThread, so voiceStatus is updated on the UI thread
        // whichever thread reports.
        player = AlertPlayer(this) { msg ->
            runOnUiThread { voiceStatus.text = msg }
        }
    }

    /**
     * Only the quad field is read back from storage, and every other field keeps its in-memory
     * value, which save() has already stored.
     */
    override fun onRestart() {
        super.onRestart()
        // The monitor saves the minimap corners meanwhile; without them here, the next full save
        // would drop them.
        settings = settings.copy(quad = Prefs.load(this).quad)
    }

    override fun onDestroy() {
        // The player is released first, the executor is shut down next, and super.onDestroy comes
        // last.
        player?.release()
        bg.shutdown()
        super.onDestroy()
    }

    // ---------------------------------------------------------------- UI

    private fun buildUi(): View {
        val ui = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(20), dp(16), dp(24))
        }

        ui.addView(Ui.text(this, "LoL Gank Alert", 26f, bold = true))
        ui.addView(
            Ui.text(
                this,
                "Apunta la cámara al minimapa y te aviso apenas aparezca el jungla enemigo.",
                14f,
                color = Ui.MUTED,
            ).apply { setPadding(0, dp(4), 0, dp(16)) },
        )

        // --- Selección del campeón jungla enemigo
        champIcon = ImageView(this).apply {
            // The icon has a fixed 56dp square, so switching between a downloaded bitmap and the
            // launcher icon does not shift the row.
            layoutParams = LinearLayout.LayoutParams(dp(56), dp(56))
        }
        champName = Ui.text(this, "Sin elegir", 18f, bold = true)
        catalogStatus = Ui.text(this, "Cargando campeones…", 12f, color = Ui.MUTED)

        val champBlock = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), 0, 0, 0)
            addView(champName)
            addView(catalogStatus)
            // Width 0 with weight 1 lets the name block take the space left between the icon and
            // the button.
            layoutParams = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight = 1f)
        }
        ui.addView(
            Ui.card(
                this,
                "1 · JUNGLA ENEMIGO",
                Ui.row(
                    this,
                    champIcon,
                    champBlock,
                    Ui.smallButton(this, "Elegir") { pickChampion() },
                ),
                Ui.text(
                    this,
                    "Míralo en la pantalla de carga de la partida.",
                    12f,
                    color = Ui.MUTED,
                ).apply { setPadding(0, dp(8), 0, 0) },
            ),
        )

        // --- Rol que compites
        val roles = Role.values().toList()
        // If settings.role is not in the list, indexOf gives -1, and spinner() turns that into the
        // first entry.
        val roleSpinner = spinner(
            roles.map { SpanishMessages.roleLabel(it) },
            roles.indexOf(settings.role),
        ) { i ->
            settings = settings.copy(role = roles[i])
            save()
        }
        // --- Lado
        val sides = listOf<Side?>(null, Side.BLUE, Side.RED)
        val sideSpinner = spinner(
            sides.map { SpanishMessages.sideLabel(it) },
            sides.indexOf(settings.side),
        ) { i ->
            settings = settings.copy(side = sides[i])
            save()
        }
        ui.addView(
            Ui.card(
                this,
                "2 · TU PARTIDA",
                labeled("Tu rol", roleSpinner),
                labeled("Tu lado", sideSpinner),
            ),
        )

        // --- Preferencias
        val sensValues = Sensitivity.values()
        // The three labels match sensValues by position, so they must keep the enum's order and
        // count.
        val sensSpinner = spinner(
            listOf("Baja (menos falsas alarmas)", "Normal", "Alta (detecta más)"),
            sensValues.indexOf(settings.sensitivity),
        ) { i ->
            settings = settings.copy(sensitivity = sensValues[i]); save()
        }
        // Created here but placed inside the test row below, next to the test button.
        voiceStatus = Ui.text(this, "Preparando voz…", 12f, color = Ui.MUTED)
        ui.addView(
            Ui.card(
                this,
                "ALERTAS",
                switch("Voz", settings.voice) { settings = settings.copy(voice = it); save() },
                switch("Pitidos", settings.sounds) { settings = settings.copy(sounds = it); save() },
                switch("Vibración", settings.vibrate) { settings = settings.copy(vibrate = it); save() },
                switch(
                    "Anunciar cambios de zona",
                    settings.announceZoneChanges,
                ) { settings = settings.copy(announceZoneChanges = it); save() },
                switch(
                    "Avisar cuando desaparece (10 s)",
                    settings.announceMissing,
                ) { settings = settings.copy(announceMissing = it); save() },
                labeled("Sensibilidad", sensSpinner),
                Ui.row(
                    this,
                    Ui.smallButton(this, "Probar alerta") {
                        // The current voice, sound and vibration switches are applied to the
                        // player before playing, so the test follows them.
                        player?.let {
                            it.setVoice(settings.voice)
                            it.setSounds(settings.sounds)
                            it.setVibrate(settings.vibrate)
                            it.play(
                                AlertLevel.DANGER,
                                SpanishMessages.nearLane(SpanishMessages.lane(settings.role)),
                            )
                        }
                    },
                    voiceStatus.apply { setPadding(dp(12), 0, 0, 0) },
                ),
            ),
        )

        ui.addView(
            Ui.bigButton(this, "Abrir cámara", Ui.GREEN) { openCamera() },
        )

        ui.addView(
            Ui.text(
                this,
                "Consejo: usa un soporte para que el celular no se mueva y encuadra " +
                    "solo el minimapa. La app no toca tu PC ni el juego: solo mira la " +
                    "pantalla con la cámara.",
                12f,
                color = Ui.MUTED,
            ).apply { setPadding(0, dp(12), 0, 0) },
        )

        Ui.padForSystemBars(ui)
        // isFillViewport stretches the content to at least the screen height even when it is
        // shorter.
        return ScrollView(this).apply {
            setBackgroundColor(Ui.BG)
            isFillViewport = true
            addView(ui)
        }
    }

    private fun openCamera() {
        // A stored id alone is not enough, because the icon file is needed too, so either one
        // missing stops the launch.
        if (settings.championId == null || !Prefs.junglerIconFile(this).isFile) {
            AlertDialog.Builder(this)
                .setMessage("Primero elige al jungla enemigo.")
                .setPositiveButton("OK", null)
                .show()
            return
        }
        startActivity(Intent(this, MonitorActivity::class.java))
    }

    private fun save() = Prefs.save(this, settings)

    // ---------------------------------------------------------------- catálogo

    private fun loadCatalog() {
        bg.execute {
            // runCatching catches any exception from load, so a failure becomes a status message
            // instead of an error on the worker thread.
            val result = runCatching { catalog.load() }
            runOnUiThread {
                result.onSuccess {
                    champions = it
                    catalogStatus.text = "${it.size} campeones · ${catalog.source}"
                }
                result.onFailure {
                    // El usuario puede reintentar desde el selector de campeón.
                    catalogStatus.text = "Sin conexión: no se pudo obtener la lista"
                }
            }
        }
    }

    /**
     * Shows the saved name, and shows the icon only when both the id and the file are present;
     * otherwise it falls back to the launcher icon.
     */
    private fun refreshChampion() {
        champName.text = settings.championName ?: "Sin elegir"
        val icon = Prefs.junglerIconFile(this)
        if (settings.championId != null && icon.isFile) {
            champIcon.setImageBitmap(BitmapFactory.decodeFile(icon.absolutePath))
        } else {
            champIcon.setImageResource(R.mipmap.ic_launcher)
        }
    }

    private fun pickChampion() {
        // With an empty list the dialog offers a retry, which starts another loadCatalog on the
        // same executor.
        if (champions.isEmpty()) {
            AlertDialog.Builder(this)
                .setMessage("La lista de campeones aún no está disponible. Revisa tu conexión.")
                .setPositiveButton("Reintentar") { _, _ -> loadCatalog() }
                .show()
            return
        }
        val search = EditText(this).apply { hint = "Buscar campeón…"; setSingleLine() }
        // filtered is kept row for row with the adapter, so a click position pos selects
        // filtered[pos]; both are refilled together on every change.
        val filtered = ArrayList(champions)
        val adapter = ArrayAdapter(
            this, android.R.layout.simple_list_item_1,
            filtered.map { it.name }.toMutableList(),
        )
        val list = ListView(this).apply { this.adapter = adapter }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(8), dp(16), 0)
            addView(search)
            // The fixed 360dp height keeps the dialog from resizing as the filter shrinks the list.
            addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(360)))
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Jungla enemigo")
            .setView(content)
            .setNegativeButton("Cancelar", null)
            .create()
        search.addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(s: android.text.Editable?) {
                // The query goes through norm, so "Kai Sa" becomes "kaisa" and matches a
                // normalized name.
                val q = norm(s?.toString() ?: "")
                filtered.clear()
                filtered.addAll(
                    champions.filter {
                        // An empty query shows all champions; a query of only symbols also
                        // normalizes to empty and shows all. The id is lowercased only, not passed
                        // through norm.
                        q.isEmpty() || norm(it.name).contains(q) || it.id.lowercase().contains(q)
                    },
                )
                adapter.clear()
                adapter.addAll(filtered.map { it.name })
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // The dialog is closed before selection, so the download runs with the picker already
        // gone.
        list.setOnItemClickListener { _, _, pos, _ ->
            dialog.dismiss()
            selectChampion(filtered[pos])
        }
        dialog.show()
    }

    /** Descarga y valida el ícono del campeón; si falla, no cambia la selección. */
    private fun selectChampion(champ: Champion) {
        champName.text = champ.name
        catalogStatus.text = "Descargando ícono…"
        bg.execute {
            val result = runCatching {
                val bytes = catalog.iconBytes(champ.id)
                // Decoding first means a payload that is not an image throws through error()
                // before writeBytes, so the stored icon file is left as it was.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    ?: error("ícono inválido")
                Prefs.junglerIconFile(this).writeBytes(bytes)
            }
            runOnUiThread {
                result.onSuccess {
                    settings = settings.copy(
                        championId = champ.id,
                        championName = champ.name,
                    )
                    // Saved only on the UI thread after a successful write, so a stored id always
                    // has a written icon.
                    save()
                    // Puts back the catalog summary that "Descargando ícono…" replaced.
                    catalogStatus.text = "${champions.size} campeones · ${catalog.source}"
                }
                result.onFailure {
                    catalogStatus.text = "No se pudo descargar el ícono de ${champ.name}"
                }
                // Runs on success and on failure; after a failure it shows the previously saved
                // name again, undoing the early name change.
                refreshChampion()
            }
        }
    }

    /**
     * Lowercases and trims the text, uses NFD to split accented letters into a base letter and a
     * mark, removes the marks, then drops anything outside a-z and 0-9; for example "Kha'Zix"
     * becomes "khazix" and "Ñ" becomes "n".
     */
    private fun norm(s: String): String =
        java.text.Normalizer.normalize(s.lowercase().trim(), java.text.Normalizer.Form.NFD)
            .replace(Regex("\\p{M}"), "")
            .replace(Regex("[^a-z0-9]"), "")

    // ---------------------------------------------------------------- helpers de UI

    /** Convierte dp a píxeles usando el contexto de la actividad. */
    private fun dp(value: Int) = Ui.dp(this, value)

    private fun spinner(items: List<String>, selected: Int, onSelect: (Int) -> Unit) =
        Spinner(this).apply {
            adapter = ArrayAdapter(
                this@MainActivity,
                android.R.layout.simple_spinner_dropdown_item,
                items,
            )
            // coerceAtLeast(0) turns a -1 from indexOf into the first item, and false asks for no
            // animation.
            setSelection(selected.coerceAtLeast(0), false)
            onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
                // Every selection goes straight to onSelect, which in this screen edits settings
                // and saves them.
                override fun onItemSelected(
                    p: android.widget.AdapterView<*>?,
                    v: View?,
                    pos: Int,
                    id: Long,
                ) = onSelect(pos)

                override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
            }
            layoutParams = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight = 1f)
        }

    private fun labeled(label: String, view: View) =
        Ui.row(this, Ui.text(this, label, 15f).apply {
            // The fixed 110dp label width lines up the controls in every labeled row.
            layoutParams = Ui.lp(dp(110), ViewGroup.LayoutParams.WRAP_CONTENT)
        }, view).apply { setPadding(0, dp(4), 0, dp(4)) }

    private fun switch(
        label: String,
        checked: Boolean,
        onChange: (Boolean) -> Unit,
    ) = Switch(this).apply {
        text = label
        textSize = 15f
        setTextColor(Ui.TEXT)
        isChecked = checked
        gravity = Gravity.CENTER_VERTICAL
        setPadding(0, dp(6), 0, dp(6))
        // The listener is attached after isChecked is set, so the initial state does not call
        // onChange or save.
        setOnCheckedChangeListener { _, isOn -> onChange(isOn) }
    }
}
