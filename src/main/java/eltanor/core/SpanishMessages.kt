/*
 * Supplies the Spanish alert and label texts. zone and lane turn a map zone or role into a place
 * phrase, which is then passed as the string argument to templates such as appeared or gank. With
 * a known side, bases and jungles are named relative to the player; with a null side they keep
 * their colour.
 */
package eltanor.core

/**
 * Textos en español de los avisos. Para traducir, crea otra implementación de [Messages].
 */
object SpanishMessages : Messages {

    override fun zone(zone: Zone, side: Side?): String = when (zone) {
        Zone.TOP_LANE -> "top"
        Zone.MID_LANE -> "mid"
        Zone.BOT_LANE -> "bot"
        Zone.RIVER_TOP -> "río top"
        Zone.RIVER_BOT -> "río bot"
        // Con el lado conocido traducimos la base a relativa: "tu base" / "base enemiga".
        Zone.BLUE_BASE -> base(ownBase = side == Side.BLUE, side == null, "azul")
        Zone.RED_BASE -> base(ownBase = side == Side.RED, side == null, "roja")
        Zone.JUNGLE_BLUE_TOP -> jungle(side, Side.BLUE, "top")
        Zone.JUNGLE_BLUE_BOT -> jungle(side, Side.BLUE, "bot")
        Zone.JUNGLE_RED_TOP -> jungle(side, Side.RED, "top")
        Zone.JUNGLE_RED_BOT -> jungle(side, Side.RED, "bot")
    }

    /**
     * unknownSide is checked first, so a null side names the base by colour even though ownBase is
     * then false; for example RED_BASE with a null side gives "base roja".
     */
    private fun base(ownBase: Boolean, unknownSide: Boolean, color: String): String = when {
        unknownSide -> "base $color"
        ownBase -> "tu base"
        else -> "base enemiga"
    }

    /**
     * Example: JUNGLE_RED_TOP with side RED gives "tu jungla top", with BLUE "jungla enemiga top",
     * and with null "jungla roja top".
     */
    private fun jungle(side: Side?, jungleSide: Side, half: String): String = when {
        side == null -> "jungla ${if (jungleSide == Side.BLUE) "azul" else "roja"} $half"
        side == jungleSide -> "tu jungla $half"
        else -> "jungla enemiga $half"
    }

    override fun lane(role: Role): String = when (role) {
        Role.TOP -> "top"
        Role.MID -> "mid"
        // Both bot roles get the same lane text.
        Role.BOT, Role.SUPPORT -> "bot"
        Role.JUNGLE -> "tu jungla"
    }

    override fun appeared(zone: String) = "Jungla en $zone"
    override fun inLane(lane: String) = "¡Cuidado! Jungla en $lane"
    override fun nearLane(lane: String) = "¡Cuidado! Jungla cerca de $lane"
    override fun gank(lane: String) = "¡Gank! Jungla viene a $lane"
    override fun invade(zone: String) = "¡Invasión! Jungla enemigo en $zone"
    override fun missing() = "Jungla desaparecido"

    override fun roleLabel(role: Role): String = when (role) {
        Role.TOP -> "Top"
        Role.MID -> "Mid"
        Role.BOT -> "ADC (bot)"
        Role.SUPPORT -> "Support (bot)"
        Role.JUNGLE -> "Jungla"
    }

    override fun sideLabel(side: Side?): String = when (side) {
        null -> "Automático"
        Side.BLUE -> "Azul (abajo-izquierda)"
        Side.RED -> "Rojo (arriba-derecha)"
    }
}
