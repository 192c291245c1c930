/*
 * Loads the bundled TTF assets into Typeface objects once and serves them by family key. init
 * walks FONTS and fills a cache that typeface reads, so typeface returns null for every family
 * until init has run. Every key carries PREFIX, which isBundled checks before any lookup. GROUPS
 * and VARIABLE use the same keys as FONTS.
 */
package com.app.dialclock

import android.content.res.AssetManager
import android.graphics.Typeface

/**
 * Fonts shipped as TTFs in assets/fonts, registered under a "bundled:" family prefix.
 * Typefaces are loaded once by [init] and looked up by family with [typeface].
 */
object BundledFonts {
    const val PREFIX = "bundled:"

    fun isBundled(family: String?) = family?.startsWith(PREFIX) == true

    // family -> asset path (relative to assets/)
    val FONTS: Map<String, String> = mapOf(
        "bundled:bebas" to "fonts/bebas.ttf",
        "bundled:pacifico" to "fonts/pacifico.ttf",
        "bundled:orbitron" to "fonts/orbitron.ttf",
        "bundled:playfair" to "fonts/playfair.ttf",
        "bundled:quicksand" to "fonts/quicksand.ttf",
        "bundled:outfit" to "fonts/outfit.ttf",
        "bundled:lexend" to "fonts/lexend.ttf",
        "bundled:sora" to "fonts/sora.ttf",
        "bundled:anton" to "fonts/anton.ttf",
        "bundled:oswald" to "fonts/oswald.ttf",
        "bundled:lora" to "fonts/lora.ttf",
        "bundled:caveat" to "fonts/caveat.ttf",
        "bundled:jetbrainsmono" to "fonts/jetbrainsmono.ttf",
        "bundled:vt323" to "fonts/vt323.ttf",
    )

    // Families shipped as variable fonts.
    val VARIABLE: Set<String> = setOf(
        "bundled:orbitron", "bundled:playfair", "bundled:quicksand", "bundled:outfit",
        "bundled:lexend", "bundled:sora", "bundled:oswald", "bundled:lora",
        "bundled:caveat", "bundled:jetbrainsmono",
    )

    /**
     * Volatile so that a thread skipping the lock in init, or reading in typeface, sees the fully
     * built map once it is assigned.
     */
    @Volatile
    private var cache: Map<String, Typeface>? = null

    fun init(assets: AssetManager) {
        if (cache != null) return
        synchronized(this) {
            // Checked again inside the lock so that two threads racing into init build the map
            // only once.
            if (cache != null) return
            val m = LinkedHashMap<String, Typeface>()
            for ((family, path) in FONTS) {
                // A font that fails to load is left out of the map, so typeface returns null for
                // that family instead of init failing.
                try { m[family] = Typeface.createFromAsset(assets, path) } catch (_: Exception) {}
            }
            cache = m
        }
    }

    /**
     * Returns null for a null or unprefixed family, before init has run, and for a font that
     * failed to load.
     */
    fun typeface(family: String?): Typeface? = if (isBundled(family)) cache?.get(family) else null

    // Grouped list of (label, family) pairs for a picker.
    val GROUPS: List<Pair<String, List<Pair<String, String>>>> = listOf(
        "Clean" to listOf(
            "Quicksand" to "bundled:quicksand",
            "Outfit" to "bundled:outfit",
            "Lexend" to "bundled:lexend",
            "Sora" to "bundled:sora"
        ),
        "Bold & display" to listOf(
            "Bebas" to "bundled:bebas",
            "Orbitron" to "bundled:orbitron",
            "Anton" to "bundled:anton",
            "Oswald" to "bundled:oswald"
        ),
        "Serif" to listOf(
            "Playfair" to "bundled:playfair",
            "Lora" to "bundled:lora"
        ),
        "Handwritten" to listOf(
            "Pacifico" to "bundled:pacifico",
            "Caveat" to "bundled:caveat"
        ),
        "Mono & retro" to listOf(
            "JetBrains Mono" to "bundled:jetbrainsmono",
            "VT323" to "bundled:vt323"
        )
    )
}
