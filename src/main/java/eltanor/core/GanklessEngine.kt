package eltanor.core

/**
 * Motor autónomo de alto nivel: configuras con un `Map<String, String>`,
 * alimentas el buffer de píxeles por la propiedad `pixels` (IntArray ARGB),
 * llamas [processPixels] y obtienes un [EngineFrame] con las alertas listas en español.
 */
class GanklessEngine {
    private val session = GankAlertSession(AppSettings(), null)

    /**
     * The buffer side follows the analyzer's size. pixels holds size*size values.
     */
    val size: Int = session.analyzer.size

    /** Buffer de píxeles IntArray ARGB (size x size). */
    val pixels: IntArray = IntArray(size * size)

    private val image: RgbImage =
        RgbImage(size, size, pixels)

    /** Ajustes desde un Map. */
    fun configure(settings: Map<String, String>) {
        session.applySettings(AppSettings.fromMap(settings))
    }

    /** ARGB32 del icono de campeón → plantilla. */
    fun setChampionIcon(championId: String, argb: IntArray, width: Int, height: Int) {
        val icon = RgbImage(width, height, argb)
        session.setTemplate(ChampionTemplate.fromIcon(championId, icon))
    }

    /**
     * This also resets the alert engine through setTemplate.
     */
    fun clearChampion() = session.setTemplate(null)

    fun reset() {
        // Clears alert state and the side estimate, but keeps the settings and the champion
        // template.
        session.engine.reset()
        session.analyzer.resetSide()
    }

    /**
     * Procesa el buffer de píxeles asumiendo el minimapa ya recortado, y devuelve
     * el [EngineFrame] con enemigos, jungla, zona, estado y alertas en español.
     */
    fun processPixels(nowMs: Long): EngineFrame {
        val update = session.processMinimap(image, nowMs)
        val a = update.analysis
        val enemies = a.enemies.map {
            EngineEnemy(
                it.icon.x / size,
                it.icon.y / size,
                it.icon.radius / size,
                it.score,
                a.jungler?.icon === it.icon,
            )
        }
        val status = update.status
        val zone = status.zone?.let { SpanishMessages.zone(it, update.side) }
        val alerts = update.alerts.map { EngineAlert(it.text, it.level.name, it.kind.name) }
        return EngineFrame(
            alerts,
            enemies,
            status.visible,
            zone,
            status.lastSeenMs ?: -1L,
            update.side?.name,
            a.enemies.maxOfOrNull { it.score } ?: 0.0,
            a.elapsedMs,
        )
    }
}
