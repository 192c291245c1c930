/*
 * Lists the selectable UI themes, each carrying a persisted key, a display label and a blurb.
 */
package com.app.dialclock

/** The global UI-theme choice. */
enum class AppTheme(val key: String, val label: String, val blurb: String) {
    CLASSIC("classic", "Atelier Obsidian", "Deep obsidian slate & warm champagne gold."),
    LIQUID_GLASS("liquid_glass", "Liquid Glass", "Refractive frosted panels, icy cyan accent."),
    MATERIAL3("material3", "Material You", "Tonal charcoal surfaces, soft lavender accent.");

    companion object {
        /**
         * A null or unmatched key, such as "dark", falls back to CLASSIC.
         */
        fun fromKey(key: String?): AppTheme = values().firstOrNull { it.key == key } ?: CLASSIC
    }
}
