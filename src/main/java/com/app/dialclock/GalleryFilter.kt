/*
 * Gallery filter choices, each with the label it displays.
 */
package com.app.dialclock

enum class GalleryFilter(val label: String) {
    ALL("All"), FEATURED("Featured"), ANALOG("Analog"), DIGITAL("Digital"),
    HYBRID("Hybrid"), WORD("Word"), SAVED("Saved")
}
