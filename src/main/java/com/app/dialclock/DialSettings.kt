/*
 * Holds every dial clock drawing option as one immutable value, so a change means building a new
 * instance, which the data class supports through its generated copy function. Its generated
 * equals compares all fields, so two instances with identical values count as equal.
 */
package com.app.dialclock

/**
 * Every parameter has a default, so DialSettings() is a complete configuration. All Boolean
 * features are on except sweepSecond and dayNightAuto, all three scales are 1, the shapes are
 * AUTO, SQUIRCLE and ONE_ROW, and nothingFace is 0.
 */
data class DialSettings(
    val glass: Boolean = true,
    val shadow: Boolean = true,
    val secondHand: Boolean = true,
    val dateWindow: Boolean = true,
    val hour24: Boolean = true,
    val brand: Boolean = true,
    val minuteTrack: Boolean = true,
    val strap: Boolean = true,
    val shape: CaseShape = CaseShape.AUTO,
    val responsive: Boolean = true,

    /** Optional color overrides; null when not set. */
    val faceColor: Int? = null,
    val handsColor: Int? = null,
    val accentColor: Int? = null,
    val ticksColor: Int? = null,
    val fontFamily: String? = null,
    /** Empty when no second time zone is set. */
    val dualZoneId: String = "",
    val fontWeight: Float? = null,

    val digitalLayout: DigitalLayout = DigitalLayout.ONE_ROW,
    val digitalShape: DigitalShape = DigitalShape.SQUIRCLE,
    val showColon: Boolean = true,
    val digitalScale: Float = 1f,

    val hybridLayout: String? = null,
    val hybridAnalogScale: Float = 1f,
    val hybridDigitalScale: Float = 1f,
    val showWeather: Boolean = true,
    val showBattery: Boolean = true,

    val sweepSecond: Boolean = false,
    val dayNightAuto: Boolean = false,
    val aurora: Boolean = true,
    /** Aurora colors; null when not set. */
    val auroraTop: Int? = null,
    val auroraMid: Int? = null,
    val auroraBase: Int? = null,

    val nothingFace: Int = 0,
    val dayNightPreview: String? = null,
    val weatherLine: String? = null,
    val batteryPct: Int? = null,
    val haloLat: Double? = null,
    val haloLon: Double? = null,
    val nextAlarmLabel: String? = null,
    val haloRollPhase: Float = -1f
)
