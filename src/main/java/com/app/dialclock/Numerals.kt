/*
 * Enumerates six numeral styles, from Arabic and Roman through none.
 */
package com.app.dialclock

enum class Numerals { ARABIC, ROMAN, DOTS, FRENCH, KANJI, NONE }
