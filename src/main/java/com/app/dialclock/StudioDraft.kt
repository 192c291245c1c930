package com.app.dialclock

/**
 * StudioDraft — lo stato modificabile dell'editor "Studio": puro dato, senza View.
 * [toSettings] lo riversa su un [DialSettings] esistente.
 */
data class StudioDraft(
    // ── Base ──────────────────────────────────────────────────────────────
    val dialId: String,
    val size: StudioSize = StudioSize.MEDIUM,
    val faceColor: Int? = null,
    val handsColor: Int? = null,
    val accentColor: Int? = null,
    val ticksColor: Int? = null,
    val dualZoneId: String = "",
    val glass: Boolean = true,
    val digitalShape: DigitalShape = DigitalShape.SQUIRCLE,
    val font: String? = null,
    val weight: Float? = null,
    val digitalLayout: DigitalLayout = DigitalLayout.ONE_ROW,
    val showColon: Boolean = true,
    val digitalScale: Float = 1.0f,
    // Quadrante Ibrido
    val hybridLayout: String? = null,
    val hybridAnalogScale: Float = 1.0f,
    val hybridDigitalScale: Float = 1.0f,

    // ── Elementi ──────────────────────────────────────────────────────────
    val showDate: Boolean = true,
    val showSeconds: Boolean = true,
    val hour24: Boolean = true,
    val showWeather: Boolean = true,
    val showBattery: Boolean = true,
    val sweepSecond: Boolean = false,
    val dayNightAuto: Boolean = false,
    val aurora: Boolean = true,
    val auroraTop: Int? = null,
    val auroraMid: Int? = null,
    val auroraBase: Int? = null,

    // ── Forma e volume ────────────────────────────────────────────────────
    val shape: CaseShape = CaseShape.AUTO,
    val responsive: Boolean = true
) {

    /**
     * Riversa questo stato su [base]: i campi che la bozza non gestisce (compresa la
     * dimensione [size]) restano quelli di [base].
     */
    fun toSettings(base: DialSettings): DialSettings = base.copy(
        glass = glass,
        shape = shape,
        responsive = responsive,
        // ── Quadrante ──────────────────────────────────────────────────────
        faceColor = faceColor,
        handsColor = handsColor,
        accentColor = accentColor,
        ticksColor = ticksColor,
        fontFamily = font,
        fontWeight = weight,
        digitalLayout = digitalLayout,
        digitalShape = digitalShape,
        showColon = showColon,
        digitalScale = digitalScale,
        dualZoneId = dualZoneId,
        // ── Quadrante Ibrido ───────────────────────────────────────────────
        hybridLayout = hybridLayout,
        hybridAnalogScale = hybridAnalogScale,
        hybridDigitalScale = hybridDigitalScale,
        // ── Elementi ───────────────────────────────────────────────────────
        dateWindow = showDate,
        secondHand = showSeconds,
        hour24 = hour24,
        showWeather = showWeather,
        showBattery = showBattery,
        sweepSecond = sweepSecond,
        dayNightAuto = dayNightAuto,
        aurora = aurora,
        auroraTop = auroraTop,
        auroraMid = auroraMid,
        auroraBase = auroraBase
    )
}
