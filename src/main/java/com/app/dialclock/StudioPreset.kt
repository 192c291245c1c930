package com.app.dialclock

/**
 * StudioPreset — un preset dello Studio: il nome mostrato e il quadrante di partenza.
 */
data class StudioPreset(
    val name: String,
    val dialId: String
)
