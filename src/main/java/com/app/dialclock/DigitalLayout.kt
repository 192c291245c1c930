/*
 * Names the six arrangements a digital layout value can take.
 */
package com.app.dialclock

enum class DigitalLayout {
    ONE_ROW, STACKED, TIME_BATTERY, TIME_WEATHER, STACKED_ALL, DATE_RING
}
