package com.app.dialclock

/** A dial: kind, colours, numerals and display options. */
data class Dial(
    val id: String,
    val name: String,
    val kind: DialKind,
    val bg: Int,
    val ring: Int,
    val accent: Int,
    val numerals: Numerals,
    val markerStep: Int = 3,
    val frame: Boolean = false,
    val cycle24: Boolean = false,
    val glow: Boolean = false,
    val custom: Boolean = false,
    val fillRatio: Float = 1f,   // width/height aspect ratio
    val styleId: String = "",   // style string
)
