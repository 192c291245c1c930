package com.app.dialclock

/** A dial: kind, colours, numerals and display options. */
data class Dial(
    val id: String,
    val name: String,
    val kind: DialKind,
    val face: Int,
    val hands: Int,
    val accent: Int,
    val numerals: Numerals,
    val dateAt: Int = 3,
    val squircle: Boolean = false,
    val hours24: Boolean = false,
    val glow: Boolean = false,
    val custom: Boolean = false,
    val aspect: Float = 1f,   // width/height aspect ratio
    val style: String = "",   // style string
)
