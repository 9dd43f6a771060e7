package eltanor.core

/** Los cinco roles. */
enum class Role { TOP, JUNGLE, MID, BOT, SUPPORT }
