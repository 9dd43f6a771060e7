package eltanor.core

/**
 * Zonas del mapa: bases, carriles, río y las junglas de cada base.
 */
enum class Zone {
    /**
     * SpanishMessages.zone handles every entry exhaustively, so a new zone needs a branch there.
     */
    BLUE_BASE, RED_BASE,
    TOP_LANE, MID_LANE, BOT_LANE,
    RIVER_TOP, RIVER_BOT,
    JUNGLE_BLUE_TOP, JUNGLE_BLUE_BOT,   // jungla de la base azul
    JUNGLE_RED_TOP, JUNGLE_RED_BOT,     // jungla de la base roja
}
