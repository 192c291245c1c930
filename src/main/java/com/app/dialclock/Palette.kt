/*
 * Groups one set of Compose colors and a card corner radius into a single immutable value.
 */
package com.app.dialclock

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Every field but glowExtra must be given; glowExtra defaults to null, so a palette can be built
 * without it.
 */
data class Palette(
  val bg: Color,
  val surface: Color,
  val surfaceHi: Color,
  val hairline: Color,
  val accent: Color,
  val accentSoft: Color,
  val accentOn: Color,
  val textHi: Color,
  val textMid: Color,
  val textLow: Color,
  val good: Color,
  val warn: Color,
  val danger: Color,
  val glowWarm: Color,
  val glowCool: Color,
  val cornerCard: Dp,
  val navBg: Color,
  val stageTop: Color,
  val stageBottom: Color,
  val glowExtra: Color? = null,
)
