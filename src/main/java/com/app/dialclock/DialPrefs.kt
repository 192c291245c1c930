/*
 * Keeps every dial and app setting in one private SharedPreferences file, plus the custom-dial
 * catalogue stored as text. settings() is the main read path: it first moves any global colour
 * keys onto the selected dial, then builds a DialSettings with defaults and clamps for each value.
 * Colour keys are per dial (base key + "_" + dial id), while toggles, fonts and layouts are
 * global. Custom dials are decoded from the stored text on each customs() call, and addCustom and
 * deleteCustom re-encode the whole list. selectedId() and select() together drive dial choice and
 * the use counts that ordered() sorts by.
 */
package com.app.dialclock

import android.content.Context
import android.content.SharedPreferences
import java.io.File

/** Dial and app preferences, stored in a single SharedPreferences file. */
object DialPrefs {
    /**
     * Every accessor below opens this same file through prefs(), so keys from all sections share
     * one namespace.
     */
    private const val NAME = "dial_prefs"
    private const val KEY_SELECTED = "selected_dial"
    private const val KEY_FAVS = "favs"
    private const val KEY_CUSTOMS = "customs"
    /**
     * Prefix for a per-dial counter: the key is the prefix plus the dial id, e.g. "uses_french";
     * select() increments it and uses() reads it.
     */
    private const val KEY_USES = "uses_"

    /** Persisted option toggles. */
    const val KEY_GLASS = "glass"
    const val KEY_SHADOW = "shadow"
    const val KEY_SECOND = "second_hand"
    const val KEY_DATEWIN = "date_window"
    const val KEY_HOUR24 = "hour24"
    const val KEY_BRAND = "brand"
    const val KEY_TICKS = "minute_track"
    const val KEY_STRAP = "strap"
    private const val KEY_SHAPE = "case_shape"
    const val KEY_RESPONSIVE = "responsive"
    const val KEY_SHOW_WEATHER = "show_weather"
    const val KEY_SHOW_BATTERY = "show_battery"
    const val KEY_SWEEP = "sweep_second"
    const val KEY_DAY_NIGHT_AUTO = "day_night_auto"
    const val KEY_AURORA = "aurora"
    const val KEY_AURORA_TOP = "aurora_top"
    const val KEY_AURORA_MID = "aurora_mid"
    const val KEY_AURORA_BASE = "aurora_base"

    /** Studio colour overrides. [NONE_COLOR] = no override. */
    const val KEY_STUDIO_FACE = "studio_face_v2"
    const val KEY_STUDIO_HANDS = "studio_hands_v2"
    const val KEY_STUDIO_ACCENT = "studio_accent_v2"
    const val KEY_STUDIO_TICKS = "studio_ticks_v2"
    /**
     * A Long sentinel: colorToStore masks real colours to 0..4294967295, so no stored colour can
     * ever equal -1L.
     */
    const val NONE_COLOR = -1L

    /**
     * An empty stored string reads back as a null studioFont in settings().
     */
    const val KEY_STUDIO_FONT = "studio_font"
    /** "" = no second zone. */
    const val KEY_DUAL_ZONE = "dual_zone_id"
    /** Font weight 0..1 (-1 = unset). */
    const val KEY_STUDIO_WEIGHT = "studio_weight"
    /** DigitalLayout name. */
    const val KEY_DIGITAL_LAYOUT = "digital_layout"
    /** DigitalShape name. */
    const val KEY_DIGITAL_SHAPE = "digital_shape"
    const val KEY_SHOW_COLON = "show_colon"
    /**
     * Read back clamped to 0.7..1.3, like the hybrid scales; a stored 2.0 becomes 1.3.
     */
    const val KEY_DIGITAL_SCALE = "digital_scale"
    /** Hybrid layout + per-block sizes. */
    const val KEY_HYB_LAYOUT = "hyb_layout"
    const val KEY_HYB_ANALOG_SCALE = "hyb_analog_scale"
    const val KEY_HYB_DIGITAL_SCALE = "hyb_digital_scale"
    /** Minute-of-day of the last flip (-1 = never). */
    const val KEY_FLIP_LAST_MIN = "flip_last_min"

    /** The chosen Nothing face (0..5). */
    const val KEY_NOTHING_FACE = "nothing_face"
    /** The face last applied to a widget (-1 = none). Per widget id. */
    private const val KEY_NOTHING_APPLIED_PREFIX = "nothing_applied_"

    /** Whether a given widget instance has completed its one-time setup.
     *  Per widget id. */
    private const val KEY_NOTHING_SETUP_PREFIX = "nothing_setup_"

    /**
     * The key is the prefix plus the widget id, e.g. widget 42 uses "nothing_setup_42"; it is
     * false until setNothingSetup writes it.
     */
    fun nothingSetup(ctx: Context, widgetId: Int): Boolean =
        prefs(ctx).getBoolean(KEY_NOTHING_SETUP_PREFIX + widgetId, false)

    fun setNothingSetup(ctx: Context, widgetId: Int, done: Boolean) =
        prefs(ctx).edit().putBoolean(KEY_NOTHING_SETUP_PREFIX + widgetId, done).apply()

    /* Colours are stored PER DIAL so each clock keeps its own look, and
     * switching back-and-forth doesn't wipe what you painted. The base key
     * is suffixed with the dial id. (Old build stored these once, globally —
     * see [migrateLegacyColours], which carries that colour onto the dial
     * it was last used on.) */
    fun faceKey(dialId: String) = "studio_face_v2_$dialId"
    fun handsKey(dialId: String) = "studio_hands_v2_$dialId"
    fun accentKey(dialId: String) = "studio_accent_v2_$dialId"
    fun ticksKey(dialId: String) = "studio_ticks_v2_$dialId"

    /* Aurora background-wash colours, per dial: the base key suffixed with
     * the dial id. */
    fun auroraTopKey(dialId: String) = "aurora_top_$dialId"
    fun auroraMidKey(dialId: String) = "aurora_mid_$dialId"
    fun auroraBaseKey(dialId: String) = "aurora_base_$dialId"

    /**
     * Each per-dial colour key is one of these plus "_" and the dial id, and migrateLegacyColours
     * builds its target key that way.
     */
    private val LEGACY_COLOUR_KEYS = listOf(
        "studio_face_v2", "studio_hands_v2", "studio_accent_v2", "studio_ticks_v2",
        "aurora_top", "aurora_mid", "aurora_base",
    )

    /** One-time move of the old global colour keys (base AND aurora) onto
     *  whichever dial is selected, so an existing user keeps what they
     *  painted. An existing per-dial value is not overwritten. */
    private fun migrateLegacyColours(ctx: Context, sp: SharedPreferences) {
        // settings() calls this on every read, so once no global key remains the migration costs
        // only these contains() checks.
        if (LEGACY_COLOUR_KEYS.none { sp.contains(it) }) return
        // The target dial comes from selectedId, so a stale stored id sends the colours to the
        // dial it falls back to.
        val host = selectedId(ctx)
        val e = sp.edit()
        for (k in LEGACY_COLOUR_KEYS) {
            if (!sp.contains(k)) continue
            val perDial = "${k}_$host"
            if (!sp.contains(perDial)) {
                // If the global value was not stored as a Long, getLong throws and nothing is
                // copied for that key.
                try { e.putLong(perDial, sp.getLong(k, NONE_COLOR)) } catch (_: ClassCastException) {}
            }
            // The global key is removed even when nothing was copied, so each key is migrated at
            // most once.
            e.remove(k)
        }
        // All copies and removals go out in one batch.
        e.apply()
    }

    /**
     * The default dialId is evaluated on each call, so it follows the current selection unless a
     * caller asks for a specific dial.
     */
    fun settings(ctx: Context, dialId: String = selectedId(ctx)): DialSettings {
        val sp = prefs(ctx)
        // This must run before the readColor calls, so colours still under global keys are already
        // on the per-dial keys.
        migrateLegacyColours(ctx, sp)
        return DialSettings(
            glass = sp.getBoolean(KEY_GLASS, true),
            shadow = sp.getBoolean(KEY_SHADOW, true),
            secondHand = sp.getBoolean(KEY_SECOND, true),
            dateWindow = sp.getBoolean(KEY_DATEWIN, true),
            hour24 = sp.getBoolean(KEY_HOUR24, true),
            brand = sp.getBoolean(KEY_BRAND, true),
            minuteTrack = sp.getBoolean(KEY_TICKS, true),
            strap = sp.getBoolean(KEY_STRAP, true),
            shape = runCatching {
                // valueOf throws on a missing or unknown name, and runCatching turns that into
                // AUTO.
                CaseShape.valueOf(sp.getString(KEY_SHAPE, CaseShape.AUTO.name) ?: CaseShape.AUTO.name)
            }.getOrDefault(CaseShape.AUTO),
            responsive = sp.getBoolean(KEY_RESPONSIVE, true),
            faceColor = readColor(sp, faceKey(dialId)),
            handsColor = readColor(sp, handsKey(dialId)),
            accentColor = readColor(sp, accentKey(dialId)),
            ticksColor = readColor(sp, ticksKey(dialId)),
            fontFamily = sp.getString(KEY_STUDIO_FONT, "")?.takeIf { it.isNotEmpty() },
            dualZoneId = sp.getString(KEY_DUAL_ZONE, "") ?: "",
            fontWeight = sp.getFloat(KEY_STUDIO_WEIGHT, -1f).takeIf { it >= 0f }?.coerceIn(0f, 1f),
            digitalLayout = runCatching {
                // An unrecognised layout name falls back to ONE_ROW.
                DigitalLayout.valueOf(sp.getString(KEY_DIGITAL_LAYOUT, DigitalLayout.ONE_ROW.name) ?: DigitalLayout.ONE_ROW.name)
            }.getOrDefault(DigitalLayout.ONE_ROW),
            digitalShape = runCatching {
                // An unrecognised shape name falls back to SQUIRCLE.
                DigitalShape.valueOf(sp.getString(KEY_DIGITAL_SHAPE, DigitalShape.SQUIRCLE.name) ?: DigitalShape.SQUIRCLE.name)
            }.getOrDefault(DigitalShape.SQUIRCLE),
            showColon = sp.getBoolean(KEY_SHOW_COLON, true),
            digitalScale = sp.getFloat(KEY_DIGITAL_SCALE, 1f).coerceIn(0.7f, 1.3f),
            hybridLayout = sp.getString(KEY_HYB_LAYOUT, "")?.takeIf { it.isNotEmpty() },
            hybridAnalogScale = sp.getFloat(KEY_HYB_ANALOG_SCALE, 1f).coerceIn(0.7f, 1.3f),
            hybridDigitalScale = sp.getFloat(KEY_HYB_DIGITAL_SCALE, 1f).coerceIn(0.7f, 1.3f),
            showWeather = sp.getBoolean(KEY_SHOW_WEATHER, true),
            showBattery = sp.getBoolean(KEY_SHOW_BATTERY, true),
            sweepSecond = sp.getBoolean(KEY_SWEEP, false),
            dayNightAuto = sp.getBoolean(KEY_DAY_NIGHT_AUTO, false),
            aurora = sp.getBoolean(KEY_AURORA, true),
            auroraTop = readColor(sp, auroraTopKey(dialId)),
            auroraMid = readColor(sp, auroraMidKey(dialId)),
            auroraBase = readColor(sp, auroraBaseKey(dialId)),
        )
    }

    /**
     * Returns null both for the NONE_COLOR sentinel and for a value stored under another type,
     * which makes getLong throw ClassCastException.
     */
    private fun readColor(sp: SharedPreferences, key: String): Int? =
        try { sp.getLong(key, NONE_COLOR).takeIf { it != NONE_COLOR }?.toInt() }
        catch (_: ClassCastException) { null }

    /** Encode a colour override (or null = auto) as the stored Long. */
    fun colorToStore(c: Int?): Long = if (c == null) NONE_COLOR else c.toLong() and 0xFFFFFFFFL

    /**
     * A generic boolean writer for the public KEY_ toggles. getSetting is the matching reader, and
     * the caller supplies the default.
     */
    fun setSetting(ctx: Context, key: String, value: Boolean) =
        prefs(ctx).edit().putBoolean(key, value).apply()

    /** The app-chrome theme. */
    const val KEY_APP_THEME = "app_theme"

    /**
     * When nothing is stored, the LIQUID_GLASS key is what gets passed to fromKey.
     */
    fun appTheme(ctx: Context): AppTheme =
        AppTheme.fromKey(prefs(ctx).getString(KEY_APP_THEME, AppTheme.LIQUID_GLASS.key))

    fun setAppTheme(ctx: Context, theme: AppTheme) =
        prefs(ctx).edit().putString(KEY_APP_THEME, theme.key).apply()

    /** The update version the user has dismissed the "update available"
     *  notice for. "" = nothing dismissed. */
    private const val KEY_HIDDEN_UPDATE = "hidden_update"

    /**
     * Returns "" when no version has been dismissed.
     */
    fun hiddenUpdateVersion(ctx: Context): String =
        prefs(ctx).getString(KEY_HIDDEN_UPDATE, "") ?: ""

    fun hideUpdate(ctx: Context, version: String) =
        prefs(ctx).edit().putString(KEY_HIDDEN_UPDATE, version).apply()

    /** Update preferences. [KEY_UPDATE_NOTIF] = background "a new version
     *  is out" notification; [KEY_UPDATE_BETA] = let beta/pre-release
     *  builds count too. */
    const val KEY_UPDATE_NOTIF = "update_notif_on"
    const val KEY_UPDATE_BETA = "update_beta"

    /**
     * Stores the enum name, which settings() parses back with valueOf.
     */
    fun setShape(ctx: Context, shape: CaseShape) =
        prefs(ctx).edit().putString(KEY_SHAPE, shape.name).apply()

    /** Minute-of-day of the last flip (-1 = never). */
    fun flipLastMin(ctx: Context): Int = prefs(ctx).getInt(KEY_FLIP_LAST_MIN, -1)
    /**
     * Stores the minute as given. Only the reader's -1 default marks "never".
     */
    fun setFlipLastMin(ctx: Context, minOfDay: Int) =
        prefs(ctx).edit().putInt(KEY_FLIP_LAST_MIN, minOfDay).apply()

    /** The chosen Nothing face, kept within 0..5. */
    fun nothingFace(ctx: Context): Int =
        prefs(ctx).getInt(KEY_NOTHING_FACE, 0).coerceIn(0, 5)
    /**
     * The value is clamped on write as well as on read, so a face of 9 is stored and returned as
     * 5.
     */
    fun setNothingFace(ctx: Context, face: Int) =
        prefs(ctx).edit().putInt(KEY_NOTHING_FACE, face.coerceIn(0, 5)).apply()

    /**
     * Returns -1 when no face has been applied to this widget id.
     */
    fun nothingAppliedFace(ctx: Context, widgetId: Int): Int =
        prefs(ctx).getInt(KEY_NOTHING_APPLIED_PREFIX + widgetId, -1)
    fun setNothingAppliedFace(ctx: Context, widgetId: Int, face: Int) =
        prefs(ctx).edit().putInt(KEY_NOTHING_APPLIED_PREFIX + widgetId, face).apply()

    fun getSetting(ctx: Context, key: String, def: Boolean): Boolean =
        prefs(ctx).getBoolean(key, def)

    fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /** The selected dial id; an id that no longer resolves is mapped to a fallback. */
    fun selectedId(ctx: Context): String {
        // A missing key is treated as "french".
        val id = prefs(ctx).getString(KEY_SELECTED, "french") ?: "french"
        // The id is kept only if Dials.byId resolves it against the built-ins and the current
        // customs.
        if (Dials.byId(id, customs(ctx)) != null) return id
        /* One-time auto-migration of old clocks (their stored ids are gone):
         * an old digital dial lands on the closest digital archetype, an old
         * hybrid on the hybrid, everything else on French. */
        return when {
            // The fallback is returned but not written back, so this mapping runs on every call
            // until select() stores a new id. For example, "dig07" maps to "dig12" and "hyb3" maps
            // to "hyb01".
            id == "million" -> "french"
            id == "digital" || id.startsWith("dig") -> "dig12"
            id.startsWith("hyb") -> "hyb01"
            id.startsWith("photo_") -> "french"
            else -> "french"
        }
    }

    /**
     * Selecting also counts a use, so each select(ctx, "french") moves "french" up in ordered().
     */
    fun select(ctx: Context, id: String) {
        val sp = prefs(ctx)
        sp.edit()
            .putString(KEY_SELECTED, id)
            .putInt(KEY_USES + id, sp.getInt(KEY_USES + id, 0) + 1)
            .apply()
    }

    fun uses(ctx: Context, id: String): Int = prefs(ctx).getInt(KEY_USES + id, 0)

    /**
     * Returns a copy, so callers never hold the set instance returned by SharedPreferences.
     */
    fun favorites(ctx: Context): Set<String> =
        prefs(ctx).getStringSet(KEY_FAVS, emptySet())?.toSet().orEmpty()

    fun toggleFav(ctx: Context, id: String) {
        val sp = prefs(ctx)
        // Edits a fresh mutable copy and then writes it back, rather than changing the set
        // returned by getStringSet.
        val s = sp.getStringSet(KEY_FAVS, emptySet())?.toMutableSet() ?: mutableSetOf()
        // add returns false when the id is already present, so the same call adds a new id and
        // removes an existing one.
        if (!s.add(id)) s.remove(id)
        sp.edit().putStringSet(KEY_FAVS, s).apply()
    }

    // ---- Custom dials (one pipe-separated line per dial) ----
    fun customs(ctx: Context): List<Dial> {
        // A missing or blank value means there are no custom dials.
        val raw = prefs(ctx).getString(KEY_CUSTOMS, "") ?: ""
        if (raw.isBlank()) return emptyList()
        // Each line is one dial with '|'-separated fields. Lines that fail to decode are dropped
        // without an error.
        return raw.lines().mapNotNull { line ->
            val f = line.split("|")
            // Fields 0..7 are required. Fields 8..12 are optional and take defaults, so a line
            // with exactly 8 fields still decodes.
            if (f.size < 8) null
            else if (f[2] == "MILLION") {
                /* Migration: old millions are retired — drop them. */
                null
            } else if (f[2] == "PHOTO") {
                /* Stored photo dials are dropped, deleting their image file. */
                f.getOrNull(13)?.takeIf { it.isNotEmpty() }?.let {
                    // Field 13, when present and non-empty, names the image file under
                    // filesDir/photo_dials. Any failure to delete it is ignored.
                    try { File(File(ctx.filesDir, "photo_dials"), it).delete() } catch (_: Exception) {}
                }
                null
            } else try {
                // A bad enum name or number in a field throws, and the catch below drops that
                // line.
                Dial(
                    id = f[0],
                    name = f[1],
                    kind = DialKind.valueOf(f[2]),
                    bg = f[3].toInt(),
                    ring = f[4].toInt(),
                    accent = f[5].toInt(),
                    numerals = Numerals.valueOf(f[6]),
                    markerStep = f[7].toInt(),
                    frame = f.getOrNull(8)?.toBooleanStrictOrNull() ?: false,
                    cycle24 = f.getOrNull(9)?.toBooleanStrictOrNull() ?: false,
                    glow = f.getOrNull(10)?.toBooleanStrictOrNull() ?: false,
                    custom = true,
                    fillRatio = f.getOrNull(11)?.toFloatOrNull() ?: 1f,
                    styleId = f.getOrNull(12) ?: "",
                )
            } catch (_: Exception) { null }
        }
    }

    /** Strip the field delimiter and line breaks so a field can't corrupt
     *  the line format; left raw, a '|' would split it and shift every
     *  field on decode. */
    private fun cleanField(s: String): String =
        s.replace("|", "/").replace("\n", " ").replace("\r", "")

    /**
     * Writes the 13 fields in the order customs() reads them (indices 0..12). Numbers and booleans
     * use toString, which toInt, toFloatOrNull and toBooleanStrictOrNull parse back.
     */
    private fun Dial.toLine(): String = listOf(
        cleanField(id), cleanField(name), kind.name, bg, ring, accent, numerals.name, markerStep,
        frame, cycle24, glow, fillRatio, cleanField(styleId),
    ).joinToString("|")

    fun addCustom(ctx: Context, d: Dial) {
        // Any dial with the same id is removed and the new one is appended. Lines that customs()
        // dropped are not written back either.
        val list = customs(ctx).filterNot { it.id == d.id } + d
        prefs(ctx).edit().putString(KEY_CUSTOMS, list.joinToString("\n") { it.toLine() }).apply()
    }

    fun deleteCustom(ctx: Context, id: String) {
        val list = customs(ctx).filterNot { it.id == id }
        prefs(ctx).edit().putString(KEY_CUSTOMS, list.joinToString("\n") { it.toLine() }).apply()
        // If the deleted dial was selected, the selection moves to "french", and through select()
        // that also adds one to its use count.
        if (prefs(ctx).getString(KEY_SELECTED, "french") == id) select(ctx, "french")
    }

    /** Full catalogue (builtins and customs), most-used first. */
    fun ordered(ctx: Context): List<Dial> =
        Dials.all(customs(ctx)).sortedByDescending { uses(ctx, it.id) }
}
