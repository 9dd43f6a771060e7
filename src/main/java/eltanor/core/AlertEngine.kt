package eltanor.core

import kotlin.math.hypot
import kotlin.math.max

/**
 * Convierte las apariciones del jungla en [Alert]s significativos.
 *
 * Los campos de calibración se editan libremente en [settings]; la lógica temporal
 * vive en [update] para poder probarla con marcas de tiempo controladas.
 */
class AlertEngine(
    @Volatile var settings: AlertSettings = AlertSettings(),
    private val messages: Messages = SpanishMessages,
) {
    /**
     * Guards all mutable state below. update, status and reset each hold it.
     */
    private val lock = Any()

    // La visibilidad parte de una detección consistente de 2 frames;
    // el filtro de salto descarta retoques puntuales ocluidos.
    private data class Sample(val t: Long, val x: Double, val y: Double)

    private val pending = ArrayList<Sample>()
    private val track = ArrayDeque<Sample>()

    private var visible = false
    private var everSeen = false
    private var lastSeenMs = NEVER
    private var lastAnnouncedZone: Zone? = null
    private var lastZoneAnnounceMs = NEVER
    private var candidateZone: Zone? = null
    private var lastDangerMs = NEVER
    private var wasInDanger = false
    private var missingAnnounced = false
    // Salto implausible pendiente de confirmación por la muestra siguiente.
    private var jumpCandidate: Sample? = null

    companion object {
        const val CONFIRM_FRAMES = 2
        const val CONFIRM_WINDOW_MS = 1500L
        const val HIDE_AFTER_MS = 1500L
        const val REAPPEAR_GAP_MS = 4000L       // una aparición es nueva tras este vacío
        const val TRACK_WINDOW_MS = 4000L
        const val ZONE_COOLDOWN_MS = 8000L
        const val DANGER_COOLDOWN_MS = 12000L
        const val MISSING_AFTER_MS = 10_000L
        const val APPROACH_MIN_DELTA = 0.05     // se acerca si reduce >= 0.05 a la lane
        const val APPROACH_WINDOW_MS = 1000L
        // Velocidad máxima plausible por transición en mapa normalizado.
        const val JUMP_BASE = 0.06
        const val JUMP_PER_SECOND = 0.25
        /**
         * Far enough in the past that every cooldown and gap check passes before the first event.
         */
        private const val NEVER = -1_000_000_000_000L
    }

    /** Limpia todo el estado histórico. */
    fun reset() {
        synchronized(lock) {
            pending.clear()
            track.clear()
            visible = false
            everSeen = false
            lastSeenMs = NEVER
            lastAnnouncedZone = null
            lastZoneAnnounceMs = NEVER
            candidateZone = null
            lastDangerMs = NEVER
            wasInDanger = false
            missingAnnounced = false
            jumpCandidate = null
        }
    }

    /** Estado actual del jungla. */
    fun status(): JunglerStatus =
        synchronized(lock) {
            val last = track.lastOrNull()
            JunglerStatus(
                visible = visible,
                x = last?.x, y = last?.y,
                zone = last?.let { MapZones.classify(it.x, it.y) },
                lastSeenMs = if (everSeen) lastSeenMs else null,
            )
        }

    /**
     * Alimenta una muestra (o ausencia) del jungla y devuelve las alertas generadas.
     * @param nowMs marca de tiempo monótona
     * @param x/y posición normalizada detectada, o null si no hay jungla en la muestra
     * @param detectedSide bando detectado; se usa si [settings] no fija uno
     */
    fun update(nowMs: Long, x: Double?, y: Double?, detectedSide: Side? = null): List<Alert> =
        synchronized(lock) {
            // Read once, so a concurrent settings change cannot mix two calibrations in one
            // update.
            val s = settings
            val side = s.side ?: detectedSide
            val alerts = ArrayList<Alert>()
            // Muestras antiguas decaen del buffer de confirmación.
            pending.removeAll { nowMs - it.t > CONFIRM_WINDOW_MS }

            if (x == null || y == null) {
                // Only null samples can hide the jungler. Clearing wasInDanger makes the next
                // danger entry alert again.
                if (visible && nowMs - lastSeenMs >= HIDE_AFTER_MS) {
                    visible = false
                    wasInDanger = false
                    jumpCandidate = null
                }
                // Fires once per disappearance. missingAnnounced is cleared when visibility is
                // confirmed again.
                if (!visible && everSeen && s.announceMissing && !missingAnnounced &&
                    nowMs - lastSeenMs >= MISSING_AFTER_MS
                ) {
                    missingAnnounced = true
                    alerts += Alert(AlertKind.MISSING, AlertLevel.WARNING, messages.missing(), null, nowMs)
                }
                return alerts
            }

            val sample = Sample(nowMs, x, y)

            if (visible) {
                // Salto implausible respecto a la última posición real.
                if (!plausible(track.last(), sample)) {
                    val cand = jumpCandidate
                    if (cand == null || !plausible(cand, sample)) {
                        // Primer salto de este episodio: candidato, no se usa de momento.
                        jumpCandidate = sample
                        return alerts
                    }
                    // Lo encadena el candidato con la muestra nueva: se acepta (de verdad apareció).
                    track.clear()
                    track += cand
                    jumpCandidate = null
                } else {
                    jumpCandidate = null
                }
                track += sample
                // Keeps at least two samples even when older than the window, so status and the
                // approach check always have a recent position.
                while (track.size > 2 && nowMs - track.first().t > TRACK_WINDOW_MS) track.removeFirst()
                lastSeenMs = nowMs

                val zone = MapZones.classify(x, y)
                val danger = dangerNow(sample, side, s)
                when {
                    // Only entering danger alerts. Staying inside the radius does not repeat, and
                    // the 12 s cooldown is shared with GANK.
                    danger && !wasInDanger && nowMs - lastDangerMs >= DANGER_COOLDOWN_MS -> {
                        alerts += dangerAlert(sample, zone, side, s)
                        // Marking the zone stops an immediate ZONE_CHANGE for the zone just
                        // reported.
                        lastDangerMs = nowMs; markAnnounced(zone, nowMs)
                    }
                    // GANK only fires outside the danger radius, so the two never fire on the same
                    // sample.
                    !danger && approaching(s) && nowMs - lastDangerMs >= DANGER_COOLDOWN_MS -> {
                        alerts += Alert(
                            AlertKind.GANK, AlertLevel.DANGER,
                            messages.gank(messages.lane(s.role)), zone, nowMs,
                        )
                        lastDangerMs = nowMs; markAnnounced(zone, nowMs)
                    }
                    // The zone must match the previous visible sample (candidateZone) and be at
                    // least 8 s past the last announcement, so a one-sample border flicker is
                    // never announced.
                    s.announceZoneChanges && zone != lastAnnouncedZone &&
                        candidateZone == zone &&
                        nowMs - lastZoneAnnounceMs >= ZONE_COOLDOWN_MS -> {   // la zona debe repetirse antes de anunciarse
                        alerts += Alert(AlertKind.ZONE_CHANGE, AlertLevel.INFO, messages.appeared(messages.zone(zone, side)), zone, nowMs)
                        markAnnounced(zone, nowMs)
                    }
                }
                candidateZone = zone
                wasInDanger = danger
                return alerts
            }

            // Jungla no visible: buffer de 2 frames consistentes
            pending += sample
            if (!isConsistent(pending)) {
                // On an implausible pair the buffer restarts from the newest sample instead of
                // being discarded entirely.
                pending.clear(); pending += sample
            }
            if (pending.size >= CONFIRM_FRAMES) {
                // Solo se avisa de la aparición si nunca se había visto o tras
                // REAPPEAR_GAP_MS sin verlo; una reaparición inmediata solo
                // actualiza el estado de peligro.
                val appearance = !everSeen || nowMs - lastSeenMs >= REAPPEAR_GAP_MS
                visible = true; everSeen = true; missingAnnounced = false
                track.clear(); track.addAll(pending); pending.clear()
                lastSeenMs = nowMs
                if (appearance) {
                    alerts += appearanceAlert(sample, side, s)
                } else {
                    wasInDanger = dangerNow(sample, side, s)
                }
            }
            return alerts
        }

    private fun appearanceAlert(p: Sample, side: Side?, s: AlertSettings): Alert {
        val zone = MapZones.classify(p.x, p.y)
        val danger = dangerNow(p, side, s)
        wasInDanger = danger               // el bucle de danger no repite el aviso de aparición
        markAnnounced(zone, p.t)
        candidateZone = zone
        return if (danger) {
            lastDangerMs = p.t
            dangerAlert(p, zone, side, s)
        } else {
            Alert(AlertKind.APPEARED, AlertLevel.WARNING, messages.appeared(messages.zone(zone, side)), zone, p.t)
        }
    }

    private fun dangerAlert(p: Sample, zone: Zone, side: Side?, s: AlertSettings): Alert {
        if (s.role == Role.JUNGLE) {
            return Alert(AlertKind.INVADE, AlertLevel.DANGER, messages.invade(messages.zone(zone, side)), zone, p.t)
        }
        val lane = messages.lane(s.role)
        // Every role other than TOP and MID is compared with BOT_LANE.
        val msg = if (zone == when (s.role) {
                Role.TOP -> Zone.TOP_LANE
                Role.MID -> Zone.MID_LANE
                else -> Zone.BOT_LANE
            }
        ) {
            messages.inLane(lane)
        } else {
            messages.nearLane(lane)
        }
        return Alert(AlertKind.DANGER, AlertLevel.DANGER, msg, zone, p.t)
    }

    // Peligro inmediato: invasión en jungla propia o muy cerca de la lane propia
    private fun dangerNow(p: Sample, side: Side?, s: AlertSettings): Boolean =
        if (s.role == Role.JUNGLE) {
            // With no known side, a jungle role never counts as danger.
            side != null && MapZones.isOwnJungle(MapZones.classify(p.x, p.y), side)
        } else {
            val d = MapZones.distanceToLane(p.x, p.y, s.role)
            d != null && d <= s.dangerRadius
        }

    // Se acerca: reduce la distancia a la lane >= 0.05 respecto a la muestra de
    // hace al menos 1s y ya está dentro del radio de aproximación.
    private fun approaching(s: AlertSettings): Boolean {
        if (s.role == Role.JUNGLE || track.size < 3) return false
        val last = track.last()
        // The most recent sample that is at least 1 s older than the last one.
        val prev = track.findLast { last.t - it.t >= APPROACH_WINDOW_MS } ?: return false
        val d1 = MapZones.distanceToLane(last.x, last.y, s.role) ?: return false
        val d0 = MapZones.distanceToLane(prev.x, prev.y, s.role) ?: return false
        // Example: d0 0.40, d1 0.28, radius 0.30 gives a 0.12 reduction of at least 0.05 and is
        // within the radius, so this is true.
        return d1 <= s.approachRadius && d0 - d1 >= APPROACH_MIN_DELTA
    }

    private fun markAnnounced(zone: Zone?, t: Long) {
        lastAnnouncedZone = zone; lastZoneAnnounceMs = t
    }

    private fun plausible(a: Sample, b: Sample): Boolean {
        // Elapsed time is clamped to 1 ms, so equal timestamps still allow about 0.06. At 500 ms
        // the limit is 0.06 + 0.25 × 0.5 = 0.185.
        val dts = max(b.t - a.t, 1L) / 1000.0
        val dist = hypot(b.x - a.x, b.y - a.y)
        return dist <= JUMP_BASE + JUMP_PER_SECOND * dts
    }

    private fun isConsistent(samples: List<Sample>): Boolean =
        (1 until samples.size).all { plausible(samples[it - 1], samples[it]) }
}
