/*
 * Lets a chosen case shape override the round, square or oval frame of analog and moon dials.
 */
package com.app.dialclock

/** Case aspect ratio used for the OVAL frame. */
const val OVAL_ASPECT = 0.84f

/**
 * Applies a case shape override to analog and moon dials. AUTO, and every other dial kind,
 * return the dial unchanged.
 */
fun Dial.withShape(shape: CaseShape): Dial {
    if (shape == CaseShape.AUTO) return this
    if (kind != DialKind.ANALOG && kind != DialKind.MOON) return this
    return when (shape) {
        CaseShape.ROUND -> copy(frame = false, fillRatio = 1f)
        CaseShape.SQUARE -> copy(frame = true, fillRatio = 1f)
        // OVAL keeps the square frame, narrowed to OVAL_ASPECT width.
        CaseShape.OVAL -> copy(frame = true, fillRatio = OVAL_ASPECT)
        CaseShape.AUTO -> this
    }
}
