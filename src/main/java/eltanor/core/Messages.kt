/*
 * Declares the user-facing phrases, each built from a lane or zone name, a role, or a zone and a
 * side that may be null.
 */
package eltanor.core

/** Frases que se muestran o anuncian al usuario. */
interface Messages {
    fun sideLabel(side: Side?): String
    fun gank(lane: String): String
    fun invade(zone: String): String
    fun nearLane(lane: String): String
    fun inLane(lane: String): String
    fun appeared(zone: String): String
    fun missing(): String
    fun lane(role: Role): String
    fun roleLabel(role: Role): String
    fun zone(zone: Zone, side: Side?): String
}
