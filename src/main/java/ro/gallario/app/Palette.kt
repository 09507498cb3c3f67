package ro.gallario.app

import androidx.compose.ui.graphics.Color

/**
 * Colour roles of one theme: a theme is a role→hue map, all fields always present.
 */
class Palette(
    val dark: Boolean,
    val bg: Color, val panel: Color, val line: Color,
    val accent: Color, val onAccent: Color, val accentText: Color,
    val ok: Color, val onOk: Color,
    val warn: Color,
    val bad: Color, val badSolid: Color, val onBad: Color,
    val ink: Color, val onInk: Color,
    val muted: Color, val shade: Color, val glow: Color, val scrim: Color, val night: Color,
    val badSoft: Color, val pulse: Color, val warnSoft: Color, val okSoft: Color,
    val blank: Color, val blankInk: Color,
)
