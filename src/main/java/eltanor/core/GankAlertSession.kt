package eltanor.core

/**
 * Pipeline completo: análisis de minimapa + motor de alertas.
 */
class GankAlertSession(settings: AppSettings, template: ChampionTemplate?) {

    val analyzer = MinimapAnalyzer()
    val engine = AlertEngine()
    var settings: AppSettings
        private set

    init {
        // Assigned here because the property has no initializer. applySettings then pushes the
        // threshold and alert settings into the analyzer and engine.
        this.settings = settings
        analyzer.template = template
        applySettings(settings)
    }

    fun applySettings(s: AppSettings) {
        settings = s
        analyzer.threshold = s.sensitivity.threshold
        engine.settings = s.alertSettings()
    }

    fun setTemplate(t: ChampionTemplate?) {
        analyzer.template = t
        // Alert state built for the previous template is dropped with it.
        engine.reset()
    }

    /**
     * Procesa un cuadro de captura completo recortando la región configurada.
     * Si [quad] es nulo se usa todo el cuadro como si fuera el minimapa.
     */
    fun process(frame: RgbImage, nowMs: Long, quad: Quad? = settings.quad): FrameUpdate {
        // With no quad, the whole frame is used, corner to corner.
        val q = quad ?: Quad.rect(0.0, 0.0, frame.width.toDouble(), frame.height.toDouble())
        return update(analyzer.analyze(frame, q), nowMs)
    }

    /** Procesa directamente un minimapa ya recortado. */
    fun processMinimap(minimap: RgbImage, nowMs: Long): FrameUpdate =
        update(analyzer.analyzeMinimap(minimap), nowMs)

    private fun update(analysis: Analysis, nowMs: Long): FrameUpdate {
        // A manual side always wins over the estimate, in the frame and in the engine.
        val side = settings.side ?: analysis.estimatedSide
        val alerts = engine.update(
            nowMs,
            analysis.jungler?.x,
            analysis.jungler?.y,
            side,
        )
        return FrameUpdate(analysis, alerts, engine.status(), side)
    }
}
