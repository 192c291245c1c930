/*
 * Defines the fixed catalogue of dial presets and two lookups over it. BUILT_IN is built once: a
 * hand-written list of twenty-four analog, word and special-layout dials, followed by one Dial for
 * each entry of DigitalDials.STYLES and then one for each entry of HybridDials.STYLES. Custom
 * dials are never stored here. Callers pass their list into byId or all on every call, so the
 * result always reflects whatever list they give. Each preset is told apart by its kind, numerals
 * and a few flags; fields an entry leaves out take Dial's own defaults.
 */
package com.app.dialclock

/**
 * Because this is an object, BUILT_IN is evaluated once per process on first use and then shared
 * by every caller as a read-only List.
 */
object Dials {
    /**
     * The order here is the order all returns, so it decides how dials are listed. Colour fields
     * are ARGB Ints: in Kotlin, a hex literal above 0x7FFFFFFF is a Long, and toInt keeps its low
     * 32 bits. The two mapped families reuse the style's id as both id and styleId and put its fg
     * colour into ring. They all use no numerals, markerStep 0 and frame set. Ids must stay unique
     * across the hand-written part, both families and any customs, since byId stops at the first
     * match.
     */
    val BUILT_IN: List<Dial> =
        listOf(
            Dial(
                id = "french",
                name = "Française",
                kind = DialKind.ANALOG,
                bg = 0xFFF2EAD8.toInt(),
                ring = 0xFFB3261E.toInt(),
                accent = 0xFFB3261E.toInt(),
                numerals = Numerals.FRENCH,
                markerStep = 3
            ),
            Dial(
                id = "kanji",
                name = "Kanji",
                kind = DialKind.ANALOG,
                bg = 0xFFFFFFFF.toInt(),
                ring = 0xFF111111.toInt(),
                accent = 0xFF111111.toInt(),
                numerals = Numerals.KANJI,
                markerStep = 6
            ),
            Dial(
                id = "h24",
                name = "24 Hour",
                kind = DialKind.ANALOG,
                bg = 0xFFFFFFFF.toInt(),
                ring = 0xFF111111.toInt(),
                accent = 0xFF111111.toInt(),
                numerals = Numerals.ARABIC,
                markerStep = 3,
                cycle24 = true
            ),
            Dial(
                id = "word_en",
                name = "Word · EN",
                kind = DialKind.WORD_EN,
                bg = 0xFF141414.toInt(),
                ring = 0xFFF5F5F5.toInt(),
                accent = 0xFFC9A86A.toInt(),
                numerals = Numerals.NONE,
                markerStep = 0,
                frame = true
            ),
            Dial(
                id = "word_es",
                name = "Word · ES",
                kind = DialKind.WORD_ES,
                bg = 0xFF141414.toInt(),
                ring = 0xFFF5F5F5.toInt(),
                accent = 0xFFC9A86A.toInt(),
                numerals = Numerals.NONE,
                markerStep = 0,
                frame = true
            ),
            Dial(
                id = "roman",
                name = "Roman",
                kind = DialKind.ANALOG,
                bg = 0xFFFFFFFF.toInt(),
                ring = 0xFF111111.toInt(),
                accent = 0xFF111111.toInt(),
                numerals = Numerals.ROMAN,
                markerStep = 3
            ),
            Dial(
                id = "minimal",
                name = "Minimal",
                kind = DialKind.ANALOG,
                bg = 0xFFFAFAFA.toInt(),
                ring = 0xFF111111.toInt(),
                accent = 0xFF111111.toInt(),
                numerals = Numerals.DOTS,
                markerStep = 3
            ),
            Dial(
                id = "neon",
                name = "Neon",
                kind = DialKind.ANALOG,
                bg = 0xFF0A0A12.toInt(),
                ring = 0xFF00E5FF.toInt(),
                accent = 0xFF00E5FF.toInt(),
                numerals = Numerals.ARABIC,
                markerStep = 3,
                glow = true
            ),
            Dial(
                id = "moon",
                name = "Moon Phase",
                kind = DialKind.MOON,
                bg = 0xFF87A49C.toInt(),
                ring = 0xFFFFFFFF.toInt(),
                accent = 0xFFE53935.toInt(),
                numerals = Numerals.NONE,
                markerStep = 0
            ),
            Dial(
                id = "frenchoval",
                name = "Française Oval",
                kind = DialKind.FRENCH_OVAL,
                bg = 0xFFF2EAD8.toInt(),
                ring = 0xFFB3261E.toInt(),
                accent = 0xFFB3261E.toInt(),
                numerals = Numerals.NONE,
                markerStep = 0,
                frame = true,
                fillRatio = OVAL_ASPECT
            ),
            Dial(
                id = "bighour",
                name = "Big Hour",
                kind = DialKind.BIG_HOUR,
                bg = 0xFFFFFFFF.toInt(),
                ring = 0xFF4A5560.toInt(),
                accent = 0xFF4A5560.toInt(),
                numerals = Numerals.NONE,
                markerStep = 0
            ),
            Dial(
                id = "semper",
                name = "Semper White",
                kind = DialKind.SEMPER,
                bg = 0xFFFFFFFF.toInt(),
                ring = 0xFF111111.toInt(),
                accent = 0xFF111111.toInt(),
                numerals = Numerals.NONE,
                markerStep = 0,
                frame = true,
                fillRatio = OVAL_ASPECT
            ),
            Dial(
                id = "dual",
                name = "Dual Time",
                kind = DialKind.DUAL,
                bg = 0xFF101010.toInt(),
                ring = 0xFFD4AF37.toInt(),
                accent = 0xFFD4AF37.toInt(),
                numerals = Numerals.NONE,
                markerStep = 0,
                frame = true
            ),
            // More styles
            Dial(
                id = "wide",
                name = "Wide",
                kind = DialKind.WIDE,
                bg = 0xFF101010.toInt(),
                ring = 0xFFFFFFFF.toInt(),
                accent = 0xFFE53935.toInt(),
                numerals = Numerals.NONE,
                markerStep = 0,
                frame = true
            ),
            Dial(
                id = "bigdigital",
                name = "Big Digital",
                kind = DialKind.BIG_DIGITAL,
                bg = 0xFF101010.toInt(),
                ring = 0xFFFFFFFF.toInt(),
                accent = 0xFFFFFFFF.toInt(),
                numerals = Numerals.NONE,
                markerStep = 0,
                frame = true
            ),
            Dial(
                id = "day",
                name = "Day",
                kind = DialKind.DAY,
                bg = 0xFF101010.toInt(),
                ring = 0xFFFFFFFF.toInt(),
                accent = 0xFFC9A86A.toInt(),
                numerals = Numerals.NONE,
                markerStep = 0,
                frame = true
            ),
            Dial(
                id = "slats",
                name = "Slats",
                kind = DialKind.SLATS,
                bg = 0xFFFFFFFF.toInt(),
                ring = 0xFF111111.toInt(),
                accent = 0xFFD32F2F.toInt(),
                numerals = Numerals.NONE,
                markerStep = 0,
                frame = false
            ),
            Dial(
                id = "klokers",
                name = "Klokers",
                kind = DialKind.KLOKERS,
                bg = 0xFFFFFFFF.toInt(),
                ring = 0xFF111111.toInt(),
                accent = 0xFFE8590C.toInt(),
                numerals = Numerals.ARABIC,
                markerStep = 0
            ),
            Dial(
                id = "noir24",
                name = "Noir 24",
                kind = DialKind.NOIR24,
                bg = 0xFF141414.toInt(),
                ring = 0xFFF5F5F5.toInt(),
                accent = 0xFFE8590C.toInt(),
                numerals = Numerals.NONE,
                markerStep = 0
            ),
            Dial(
                id = "chrono",
                name = "Chrono",
                kind = DialKind.CHRONO,
                bg = 0xFFFFFFFF.toInt(),
                ring = 0xFF111111.toInt(),
                accent = 0xFF111111.toInt(),
                numerals = Numerals.ARABIC,
                markerStep = 3
            ),
            Dial(
                id = "planet",
                name = "Planetarium",
                kind = DialKind.PLANET,
                bg = 0xFF0A1030.toInt(),
                ring = 0xFFD4AF37.toInt(),
                accent = 0xFFC9A86A.toInt(),
                numerals = Numerals.NONE,
                markerStep = 0
            ),
            Dial(
                id = "nothing",
                name = "Nothing",
                kind = DialKind.NOTHING,
                bg = 0xFF0A0A0A.toInt(),
                ring = 0xFFFFFFFF.toInt(),
                accent = 0xFFFF3D00.toInt(),
                numerals = Numerals.NONE,
                markerStep = 0
            ),
            Dial(
                id = "braun",
                name = "Braun",
                kind = DialKind.BRAUN,
                bg = 0xFFFFFFFF.toInt(),
                ring = 0xFF1E3A8A.toInt(),
                accent = 0xFFD32F2F.toInt(),
                numerals = Numerals.ARABIC,
                markerStep = 0
            ),
            Dial(
                id = "halo",
                name = "Halo",
                kind = DialKind.HALO,
                bg = 0xFFF4F2ED.toInt(),
                ring = 0xFF111111.toInt(),
                accent = 0xFF111111.toInt(),
                numerals = Numerals.NONE,
                markerStep = 0
            )
        ) +
            // digital family
            DigitalDials.STYLES.map { m ->
                Dial(
                    id = m.id,
                    name = m.name,
                    kind = DialKind.DIGITAL_STYLE,
                    bg = m.bg,
                    ring = m.fg,
                    accent = m.accent,
                    numerals = Numerals.NONE,
                    markerStep = 0,
                    frame = true,
                    styleId = m.id
                )
            } +
            // analog/digital hybrids
            HybridDials.STYLES.map { m ->
                Dial(
                    id = m.id,
                    name = m.name,
                    kind = DialKind.HYBRID,
                    bg = m.bg,
                    ring = m.fg,
                    accent = m.accent,
                    numerals = Numerals.NONE,
                    markerStep = 0,
                    frame = true,
                    styleId = m.id
                )
            }

    /**
     * Built-ins are searched first, so a custom dial that shares a built-in id is never returned
     * here and the built-in wins. Among customs, the earliest match wins. Returns null when
     * nothing matches, including when customs is empty and the id is not built in. Example:
     * byId("roman", customs) returns the built-in Roman dial whatever customs holds.
     */
    fun byId(id: String, customs: List<Dial>): Dial? =
        BUILT_IN.firstOrNull { it.id == id } ?: customs.firstOrNull { it.id == id }

    /**
     * Builds a new list on every call: built-ins first in declaration order, then customs in the
     * order given. Duplicate ids are kept here, unlike byId, which returns only the first match.
     */
    fun all(customs: List<Dial>): List<Dial> = BUILT_IN + customs
}
