/*
 * Lists ten shape options, each holding a capitalised label alongside the constant name.
 */
package com.app.dialclock

enum class DigitalShape(val label: String) {
    SQUIRCLE("Squircle"),
    ROUNDED("Rounded"),
    CIRCLE("Circle"),
    DIAMOND("Diamond"),
    HEART("Heart"),
    COOKIE("Cookie"),
    FLOWER("Flower"),
    CLOVER("Clover"),
    SUNNY("Sunny"),
    PEBBLE("Pebble"),
}
