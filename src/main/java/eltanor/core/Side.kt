/*
 * The two map sides; a null side elsewhere means still unknown.
 */
package eltanor.core

enum class Side { BLUE, RED }
