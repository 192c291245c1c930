package com.app.dialclock

// Colour set; null means unset.
internal data class DialColours(
    val face: Int? = null, val hands: Int? = null, val accent: Int? = null, val ticks: Int? = null,
    val auroraTop: Int? = null, val auroraMid: Int? = null, val auroraBase: Int? = null
)
