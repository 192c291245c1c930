/*
 * Defines aurora colour triples as ARGB colour ints.
 */
package com.app.dialclock

// Aurora colour triples
val AURORA_LAGOON = Triple(0xFF14B8A6.toInt(), 0xFF22D3EE.toInt(), 0xFFEC4899.toInt())
val AURORA_ULTRAVIOLET = Triple(0xFF8B5CF6.toInt(), 0xFFA78BFA.toInt(), 0xFF3B82F6.toInt())
val AURORA_EMBER = Triple(0xFFF97316.toInt(), 0xFFF59E0B.toInt(), 0xFFEC4899.toInt())
