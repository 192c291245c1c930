/*
 * Case outline choices, each with a human-readable label.
 */
package com.app.dialclock

// Watch-case outline shape.
enum class CaseShape(val label: String) {
    AUTO("Auto"),
    ROUND("Round"),
    SQUARE("Square"),
    OVAL("Oval")
}
