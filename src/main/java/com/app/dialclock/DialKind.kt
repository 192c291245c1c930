/*
 * Enumerates every dial layout kind, one of which a Dial selects through its kind field.
 */
package com.app.dialclock

// Kind of dial.
enum class DialKind {
    ANALOG, DIGITAL, WORD_EN, WORD_ES, WIDE, BIG_DIGITAL,
    DAY, MOON, FRENCH_OVAL,
    BIG_HOUR, SEMPER, DUAL,
    DIGITAL_STYLE, HYBRID, SLATS, KLOKERS, NOIR24, CHRONO, PLANET,
    NOTHING, BRAUN,
    HALO
}
