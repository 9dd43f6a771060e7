package eltanor.core

/** Enemigo detectado en el frame; [isJungler] marca al jungla. */
class EngineEnemy(val x: Double, val y: Double, val radius: Double, val score: Double, val isJungler: Boolean)
