/*
 * Defines three named color palettes and a kit of shared Compose components: an app backdrop,
 * cards, pill buttons, chips, tags, titles, section labels, toggle and radio rows, a divider and a
 * color swatch. Each component reads its colors from Ui fields such as Ui.Gold, Ui.TextHi and
 * Ui.Hairline. Each builds one modifier chain, usually shadow, then glassPanel or a clipped
 * background, then a living* press modifier, then padding. That order decides what is drawn,
 * clipped and clickable, so reordering changes both the look and the hit area. The two list rows
 * share a single interaction source between the press modifier and the toggleable or selectable,
 * so one touch drives both the state change and the press feedback.
 */
package com.app.dialclock

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * All three palettes fill the same Palette fields. LiquidGlassPalette is the only one here that
 * also passes glowExtra; the other two leave that argument out.
 */
val ClassicPalette = Palette(
    bg = Color(0xFF07090D),
    surface = Color(0xFF10131A),
    surfaceHi = Color(0xFF171B24),
    hairline = Color.White.copy(alpha = 0.085f),
    accent = Color(0xFFE8C27A),
    accentSoft = Color(0xFFE8C27A).copy(alpha = 0.15f),
    accentOn = Color(0xFF1A1306),
    textHi = Color(0xFFF6F4EE),
    textMid = Color(0xFFA9AAB2),
    textLow = Color(0xFF6E717C),
    good = Color(0xFF4ADE80),
    warn = Color(0xFFFBBF24),
    danger = Color(0xFFF87171),
    glowWarm = Color(0xFF3A2B16).copy(alpha = 0.55f),
    glowCool = Color(0xFF122138).copy(alpha = 0.72f),
    cornerCard = 22.dp,
    navBg = Color(0xFF131720).copy(alpha = 0.96f),
    stageTop = Color(0xFF1B202C),
    stageBottom = Color(0xFF0E1117)
)

/**
 * Unlike the other palettes, surface, surfaceHi and several stage colors here are translucent
 * white, so whatever is drawn beneath them tints the result.
 */
val LiquidGlassPalette = Palette(
    bg = Color(0xFF080D14),
    surface = Color.White.copy(alpha = 0.10f),
    surfaceHi = Color.White.copy(alpha = 0.15f),
    hairline = Color.White.copy(alpha = 0.22f),
    accent = Color(0xFF8BE0FF),
    accentSoft = Color(0xFF8BE0FF).copy(alpha = 0.18f),
    accentOn = Color(0xFF05202C),
    textHi = Color(0xFFF3F8FC),
    textMid = Color(0xFFBAC8D4),
    textLow = Color(0xFF7D90A3),
    good = Color(0xFF6FE3A5),
    warn = Color(0xFFFFC46B),
    danger = Color(0xFFFF8A7A),
    glowWarm = Color(0xFF2B6B8C).copy(alpha = 0.8f),
    glowCool = Color(0xFF47378A).copy(alpha = 0.8f),
    cornerCard = 24.dp,
    navBg = Color.White.copy(alpha = 0.09f),
    stageTop = Color.White.copy(alpha = 0.13f),
    stageBottom = Color.White.copy(alpha = 0.05f),
    glowExtra = Color(0xFF7FD4FF).copy(alpha = 0.52f)
)

val Material3Palette = Palette(
    bg = Color(0xFF121116),
    surface = Color(0xFF1E1C24),
    surfaceHi = Color(0xFF282531),
    hairline = Color.White.copy(alpha = 0.095f),
    accent = Color(0xFFD0BCFF),
    accentSoft = Color(0xFFD0BCFF).copy(alpha = 0.16f),
    accentOn = Color(0xFF381E72),
    textHi = Color(0xFFE9E3EE),
    textMid = Color(0xFFC8C2CF),
    textLow = Color(0xFF8E8997),
    good = Color(0xFF6FD598),
    warn = Color(0xFFFFB874),
    danger = Color(0xFFFFB4AB),
    glowWarm = Color(0xFF2E2442).copy(alpha = 0.72f),
    glowCool = Color(0xFF1A2842).copy(alpha = 0.72f),
    cornerCard = 18.dp,
    navBg = Color(0xFF201E27).copy(alpha = 0.96f),
    stageTop = Color(0xFF292633),
    stageBottom = Color(0xFF1C1A22)
)

/**
 * Forwards the content lambda unchanged to GlassAppBackdrop, so every screen that uses AppBackdrop
 * gets that same backdrop whichever palette is in use.
 */
@Composable
fun AppBackdrop(content: @Composable BoxScope.() -> Unit) {
    GlassAppBackdrop(content)
}

@Composable
fun SurfaceCard(
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    corner: Dp = Ui.CornerCard,
    padding: Dp = 16.dp,
    onClick: (() -> Unit)? = null,
    touchLight: Boolean = true,   // false: press-scale feedback only
    content: @Composable () -> Unit
) {
    // A selected card casts a deeper shadow (10dp against 7dp), which lifts it above its
    // unselected siblings.
    val elevation = if (selected) 10.dp else 7.dp
    val shape = RoundedCornerShape(corner)
    // The shadow sits first in the chain, so it is drawn around the whole rounded shape before
    // glassPanel paints the panel at the same corner radius.
    var m = modifier
        .shadow(
            elevation = elevation,
            shape = shape,
            ambientColor = Color.Black.copy(alpha = 0.18f),
            spotColor = Color.Black.copy(alpha = 0.3f)
        )
    m = m.glassPanel(
            corner = corner,
            selected = selected
        )
    // A card with no onClick gets no press modifier at all and stays purely decorative.
    if (onClick != null) {
        m = if (touchLight) m.livingClickable(onClick = onClick) else m.livingPressScale(onClick = onClick)
    }
    // Padding is applied last, so it only insets the content; the panel and the click area still
    // cover the full card.
    Box(modifier = m.padding(padding)) { content() }
}

@Composable
fun PillButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    filled: Boolean = true,
    enabled: Boolean = true,
    icon: ImageVector? = null
) {
    val shape = RoundedCornerShape(50)
    // The disabled case is checked first and wins over filled: a filled, disabled button uses
    // Ui.TextLow, not Ui.AccentOn.
    val fg = when {
        !enabled -> Ui.TextLow
        filled -> Ui.AccentOn
        else -> Ui.TextHi
    }
    // RoundedCornerShape(50) means 50 percent corners, a full pill at any height. The clip comes
    // before background so the fill follows the pill. A disabled filled button swaps the gold fill
    // for a faint white one but keeps the gold-tinted shadow.
    val base = if (filled) {
        modifier
            .shadow(elevation = 8.dp, shape = shape, spotColor = Ui.Gold.copy(alpha = 0.35f))
            .clip(shape)
            .background(if (enabled) Ui.Gold else Color.White.copy(alpha = 0.06f))
            .livingSheen()
    } else {
        // The outlined variant uses a 50dp radius instead of a percentage. That reads as a pill as
        // long as the button is no taller than about 100dp.
        modifier.glassPanel(corner = 50.dp, fallbackBorder = Color.White.copy(alpha = 0.07f))
    }
    // livingClickable follows the background and precedes padding, so the press area matches the
    // visible pill, padding included. Passing enabled lets a disabled button ignore clicks rather
    // than just look dim.
    Row(
        modifier = base.livingClickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (icon != null) {
            // The icon has a null contentDescription because the Text beside it already labels the
            // button. It shares fg, so it dims together with the text.
            Icon(icon, contentDescription = null, modifier = Modifier.size(17.dp), tint = fg)
            Spacer(Modifier.width(7.dp))
        }
        Text(
            text,
            color = fg,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
fun ChipPill(label: String, selected: Boolean, fontFamily: FontFamily = FontFamily.Default, onClick: () -> Unit) {
    // Selection changes three things together: fill and border become Ui.GoldSoft, the glow
    // switches from Ui.Hairline to Ui.Gold, and the label turns gold.
    Box(
        modifier = Modifier
            .shadow(elevation = 3.dp, shape = RoundedCornerShape(50), spotColor = Color.Black.copy(alpha = 0.22f))
            .glassPanel(
                corner = 50.dp,
                selected = selected,
                overlay = if (selected) Ui.GoldSoft else Color.Transparent,
                fallbackBorder = if (selected) Ui.GoldSoft else Color.White.copy(alpha = 0.045f),
                glow = if (selected) Ui.Gold else Ui.Hairline,
                fallbackBorderWidth = 1.dp
            )
            .livingClickable(onClick = onClick)
            .padding(horizontal = 15.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            label,
            color = if (selected) Ui.Gold else Ui.TextHi,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = fontFamily,
            maxLines = 1
        )
    }
}

@Composable
fun TagLabel(text: String, color: Color = Ui.Gold) {
    // The background and border both come from the one color argument, at 0.16 and 0.35 alpha, so
    // a single value themes the whole tag.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(color.copy(alpha = 0.16f))
            .border(0.75.dp, color.copy(alpha = 0.35f), RoundedCornerShape(6.dp))
            .padding(horizontal = 7.dp, vertical = 2.dp)
    ) {
        Text(text, color = color, fontSize = 9.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.9.sp)
    }
}

@Composable
fun ScreenTitle(title: String, subtitle: String? = null) {
    // Both Texts are emitted with no wrapping layout, so the caller must place ScreenTitle inside
    // a Column for the subtitle to stack below the title.
    Text(title, color = Ui.TextHi, fontSize = 32.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.5).sp)
    if (subtitle != null) {
        Spacer(Modifier.height(3.dp))
        Text(subtitle, color = Ui.TextMid, fontSize = 13.sp)
    }
}

@Composable
fun SectionLabel(text: String, trailing: String? = null) {
    // weight(1f) lets the label take all the free width, which pushes the optional trailing text
    // to the right edge.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text.uppercase(),
            color = Ui.Gold,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.5.sp,
            modifier = Modifier.weight(1f)
        )
        if (trailing != null) {
            Text(trailing, color = Ui.TextLow, fontSize = 11.5.sp, fontWeight = FontWeight.Medium)
        }
    }
    // The 12dp spacer sits outside the Row, so SectionLabel also expects a Column parent, and
    // every label leaves the same gap above its content.
    Spacer(Modifier.height(12.dp))
}

@Composable
fun ToggleRow(title: String, sub: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The same pressSource goes to toggleable, so presses on the row reach pressModifier. Setting
    // indication to null replaces the default ripple with that press effect.
    val (pressSource, pressModifier) = rememberLivingRowPress()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(pressModifier)
            .toggleable(
                value = checked,
                onValueChange = onChange,
                interactionSource = pressSource,
                indication = null,
                role = Role.Switch
            )
            .padding(vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = Ui.TextHi, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(2.dp))
            Text(sub, color = Ui.TextMid, fontSize = 12.sp, lineHeight = 16.sp)
        }
        Spacer(Modifier.width(14.dp))
        // With onCheckedChange null, the Switch only shows the state. Role.Switch on the row gives
        // accessibility services the toggle semantics instead.
        Switch(
            checked = checked,
            onCheckedChange = null, // the row owns the toggle click + bounce for one combined hit area
            colors = SwitchDefaults.colors(
                checkedThumbColor = Ui.AccentOn,
                checkedTrackColor = Ui.Gold,
                uncheckedThumbColor = Ui.TextMid,
                uncheckedTrackColor = Color.White.copy(alpha = 0.1f),
                uncheckedBorderColor = Color.Transparent
            )
        )
    }
}

@Composable
fun RadioRow(title: String, sub: String, selected: Boolean, onClick: () -> Unit) {
    val (pressSource, pressModifier) = rememberLivingRowPress()
    // Same press wiring as ToggleRow. selectable with Role.RadioButton reports the selected state.
    // Clicking an already selected row still calls onClick, so the caller decides whether that
    // does anything.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(pressModifier)
            .selectable(
                selected = selected,
                onClick = onClick,
                interactionSource = pressSource,
                indication = null,
                role = Role.RadioButton
            )
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = Ui.TextHi, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(2.dp))
            Text(sub, color = Ui.TextMid, fontSize = 12.sp, lineHeight = 16.sp)
        }
        Spacer(Modifier.width(14.dp))
        // A 22dp ring with a 2dp border. When selected, an 11dp gold dot is centred inside it.
        Box(
            modifier = Modifier
                .size(22.dp)
                .clip(CircleShape)
                .border(2.dp, if (selected) Ui.Gold else Ui.TextLow, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            if (selected) Box(Modifier.size(11.dp).clip(CircleShape).background(Ui.Gold))
        }
    }
}

@Composable
fun HairlineDivider() {
    // A 1dp full-width strip in Ui.Hairline, drawn as a Box rather than a divider component.
    Box(Modifier.fillMaxWidth().height(1.dp).background(Ui.Hairline))
}

/* ---------------- Color swatch ---------------- */

@Composable
fun SwatchDot(
    color: Color,
    selected: Boolean,
    label: String = "Color swatch",
    onClick: () -> Unit
) {
    // The outer 44dp circle is the click target and carries the semantics, while the visible
    // swatch inside is only 36dp. The label and selected state are set explicitly because the
    // swatch shows nothing but color.
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .livingClickable(onClick = onClick)
            .semantics { contentDescription = label; this.selected = selected },
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(color)
                .border(
                    width = if (selected) 2.5.dp else 1.dp,
                    color = if (selected) Ui.Gold else Color.White.copy(alpha = 0.25f),
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            if (selected) {
                // Weighted brightness of the swatch color decides the check mark's tint. White
                // gives 1.0, above 0.55, so the check is black. Pure blue gives 0.114, so the
                // check is white. Yellow (1, 1, 0) gives 0.886, so black.
                val lum = 0.299f * color.red + 0.587f * color.green + 0.114f * color.blue
                Icon(
                    Icons.Rounded.Check,
                    contentDescription = null,
                    tint = if (lum > 0.55f) Color.Black else Color.White,
                    modifier = Modifier.size(17.dp)
                )
            }
        }
    }
}
