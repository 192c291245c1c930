/*
 * Provides Compose modifiers that give taps tactile feedback: press scaling, a highlight that
 * follows the finger, a gold burst from the release point, a faint wash for list rows, a static
 * glass sheen and a dialog entrance. The two spec helpers at the top are shared, so every press
 * scale is stiff going down and bouncy coming back. In livingClickable, two pointerInput blocks
 * share the pressPos state. The first reports press and release, the second tracks the finger.
 * Each release bumps a generation counter, and that restarts a LaunchedEffect which drives the
 * burst Animatables read during drawing.
 */
package com.app.dialclock

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.launch

/** Spring для масштаба нажатия: на нажатии жёсткий и без отскока, на отпускании — мягкий отскок. */
private fun pressScaleSpec(pressed: Boolean): SpringSpec<Float> =
    if (pressed) spring<Float>(Spring.DampingRatioNoBouncy, Spring.StiffnessHigh)
    else spring(Spring.DampingRatioMediumBouncy, Spring.StiffnessMediumLow)

/** Tween для блика: 120ms появление, 400ms затухание, FastOutSlowInEasing. */
private fun pressAlphaSpec(pressed: Boolean): TweenSpec<Float> =
    tween<Float>(durationMillis = if (pressed) 120 else 400, easing = FastOutSlowInEasing)

/**
 * Кликабельная поверхность «Живого стекла»:
 *  • scale-on-press (0.96, spring);
 *  • световой блик у пальца — 120ms появление и 400ms затухание;
 *  • вспышка цвета Ui.Gold из точки отпускания: радиус растёт пружиной, альфа гаснет за 520ms.
 * При enabled = false модификатор возвращается без изменений.
 */
@Composable
fun Modifier.livingClickable(
    enabled: Boolean = true,
    onClick: () -> Unit,
): Modifier {
    // Returning before any remember call means disabling drops all the state below. A running
    // burst stops, re-enabling starts from rest, and the node gets no Button role or click action.
    if (!enabled) return this
    // pointerInput(Unit) is never restarted, so its gesture coroutine reads onClick through this
    // state to always call the latest lambda.
    val onClickState = rememberUpdatedState(onClick)
    var pressed by remember { mutableStateOf(false) }
    var pressPos by remember { mutableStateOf(androidx.compose.ui.geometry.Offset.Zero) }
    // Stays IntSize.Zero until the first layout, which is why the radii below have fixed
    // fallbacks.
    var sizePx by remember { mutableStateOf(androidx.compose.ui.unit.IntSize.Zero) }

    // Блик следует за пальцем и тает после отпускания.
    val lightCenter by androidx.compose.animation.core.animateOffsetAsState(
        pressPos,
        animationSpec = spring(Spring.DampingRatioNoBouncy, Spring.StiffnessHigh),
        label = "livingLightPos",
    )
    // The spec is chosen from the current pressed value, so the highlight fades in over 120ms and
    // out over 400ms.
    val lightAlpha by androidx.compose.animation.core.animateFloatAsState(
        targetValue = if (pressed) 1f else 0f,
        animationSpec = pressAlphaSpec(pressed),
        label = "livingLightAlpha",
    )

    val scale by androidx.compose.animation.core.animateFloatAsState(
        targetValue = if (pressed) 0.96f else 1f,
        animationSpec = pressScaleSpec(pressed),
        label = "livingPressScale",
    )
    // Каждое отпускание увеличивает dropGen и перезапускает вспышку из dropOriginPx.
    var dropGen by remember { mutableStateOf(0) }
    // The release point is copied here so a later press moving pressPos cannot move a burst that
    // is still animating.
    var dropOriginPx by remember { mutableStateOf(androidx.compose.ui.geometry.Offset.Zero) }
    // Прозрачность вспышки: мгновенно 0.34, затем затухание.
    val dropAlpha = remember { androidx.compose.animation.core.Animatable(0f) }
    // Радиус вспышки, растёт пружиной до diag.
    val dropRadius = remember { androidx.compose.animation.core.Animatable(0f) }

    // Example: a 200×100 px surface gives hypot 223.6 × 0.55 ≈ 123 px for the full burst radius;
    // before measurement it is 220.
    val sizeNow = sizePx
    val diag = if (sizeNow.width > 0 && sizeNow.height > 0) {
        kotlin.math.hypot(sizeNow.width.toDouble(), sizeNow.height.toDouble()).toFloat() * 0.55f
    } else {
        220f
    }

    // Keyed on dropGen, so each release cancels any running burst and starts a new one; the
    // initial 0 means no release yet, so nothing plays on first composition.
    androidx.compose.runtime.LaunchedEffect(dropGen) {
        if (dropGen == 0) return@LaunchedEffect
        // Snapping both values restarts the burst from a point at 0.34 alpha even if the previous
        // one was mid-flight.
        dropRadius.snapTo(0f)
        dropAlpha.snapTo(0.34f)
        // Радиус растёт параллельно затуханию; после затухания радиус сбрасывается.
        launch {
            // Runs as a child coroutine alongside the fade; with damping 0.55 the spring
            // overshoots diag a little before settling.
            dropRadius.animateTo(
                diag,
                animationSpec = spring(dampingRatio = 0.55f, stiffness = Spring.StiffnessMedium),
            )
        }
        // The effect waits only on the 520ms fade. The snap that follows stops the radius spring
        // if it is still moving, and with alpha at 0 the burst is no longer drawn.
        dropAlpha.animateTo(0f, animationSpec = tween(520, easing = FastOutSlowInEasing))
        dropRadius.snapTo(0f)
    }

    // Example: 200×100 px gives max 200 × 0.44 = 88 px; before measurement it is 120.
    val lightRadiusPx = if (sizeNow.width > 0 && sizeNow.height > 0) {
        maxOf(sizeNow.width, sizeNow.height) * 0.44f
    } else {
        120f
    }

    // The scale is read inside the layer block, so animation frames update the layer without
    // recomposing, and the highlight and burst drawn below scale with the content.
    return this
        .graphicsLayer { scaleX = scale; scaleY = scale }
        .onSizeChanged { sizePx = it }
        .pointerInput(Unit) {
            // tryAwaitRelease returns false when the gesture is cancelled, so a burst starts only
            // for a real lift. onTap is reported separately and fires the click.
            detectTapGestures(
                onPress = { offset: androidx.compose.ui.geometry.Offset ->
                    pressed = true
                    pressPos = offset
                    val released = tryAwaitRelease()
                    pressed = false
                    if (released) {
                        // Точка отпускания — точка старта вспышки.
                        dropOriginPx = pressPos
                        // The increment is the only trigger of the burst effect.
                        dropGen++
                    }
                },
                onTap = { onClickState.value() },
            )
        }
        // Трекинг пальца: detectTapGestures не даёт позицию после press — позиция первого
        // изменения каждого события уходит в pressPos.
        .pointerInput(Unit) {
            // Observes the same events without consuming them, so it does not interfere with the
            // tap detector in the block above.
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent()
                    // Events with no changes are skipped.
                    val change = event.changes.firstOrNull() ?: continue
                    // && binds tighter than ||, so this matches a move while pressed, or any
                    // release; mouse hover moves are ignored.
                    if (event.type == PointerEventType.Move && change.pressed ||
                        event.type == PointerEventType.Release
                    ) {
                        pressPos = change.position
                    }
                }
            }
        }
        .drawWithContent {
            // Content is drawn first so the highlight and burst lie over it.
            drawContent()
            // Световой блик у пальца; радиус пропорционален размеру.
            if (lightAlpha > 0.01f) {
                // The gradient runs from white at up to 0.34 alpha to transparent at the radius,
                // so the circle has no visible edge.
                val lightBrush = Brush.radialGradient(
                    colors = listOf(Color.White.copy(alpha = lightAlpha * 0.34f), Color.Transparent),
                    center = lightCenter,
                    radius = lightRadiusPx,
                )
                drawCircle(lightBrush, lightRadiusPx, lightCenter)
            }

            // Вспышка из точки отпускания.
            if (dropAlpha.value > 0.005f && dropRadius.value > 1f) {
                // Three stops: full burst alpha at the centre, 35% of it in the middle,
                // transparent at the rim.
                val burstBrush = Brush.radialGradient(
                    colors = listOf(
                        Ui.Gold.copy(alpha = dropAlpha.value),
                        Ui.Gold.copy(alpha = 0.35f * dropAlpha.value),
                        Color.Transparent,
                    ),
                    center = dropOriginPx,
                    radius = dropRadius.value,
                )
                drawCircle(burstBrush, dropRadius.value, dropOriginPx)
            }
        }
        .semantics {
            role = Role.Button
            // Accessibility clicks call onClick directly, without scale or burst, and return true
            // to report the action as handled.
            onClick { onClickState.value(); true }
        }
}

/** Масштаб по нажатию с кликом, без блика и вспышки. */
@Composable
fun Modifier.livingPressScale(enabled: Boolean = true, onClick: () -> Unit): Modifier {
    if (!enabled) return this
    val onClickState = rememberUpdatedState(onClick)
    var pressed by remember { mutableStateOf(false) }
    val scale by androidx.compose.animation.core.animateFloatAsState(
        targetValue = if (pressed) 0.965f else 1f,
        animationSpec = pressScaleSpec(pressed),
        label = "livingTileScale",
    )
    return this
        .graphicsLayer { scaleX = scale; scaleY = scale }
        .pointerInput(Unit) {
            // The release result is ignored, so the scale returns to 1 after both taps and
            // cancelled presses.
            detectTapGestures(
                onPress = {
                    pressed = true
                    tryAwaitRelease()
                    pressed = false
                },
                onTap = { onClickState.value() },
            )
        }
        .semantics {
            role = Role.Button
            onClick { onClickState.value(); true }
        }
}

/** Для строк списков: лёгкий scale и тихая заливка по нажатию. Возвращает источник взаимодействий,
 *  который передаётся кликабельной строке, и модификатор с эффектом. */
@Composable
fun rememberLivingRowPress(): Pair<MutableInteractionSource, Modifier> {
    // The caller must pass this same source to the clickable row; the pressed state comes only
    // from press interactions it emits.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val scale by androidx.compose.animation.core.animateFloatAsState(
        targetValue = if (pressed) 0.985f else 1f,
        animationSpec = pressScaleSpec(pressed),
        label = "livingRowScale",
    )
    // This reuses the highlight timing: 120ms in and 400ms out.
    val wash by androidx.compose.animation.core.animateFloatAsState(
        targetValue = if (pressed) 1f else 0f,
        animationSpec = pressAlphaSpec(pressed),
        label = "livingRowWash",
    )
    val modifier = Modifier
        .graphicsLayer { scaleX = scale; scaleY = scale }
        .drawWithContent { drawContent(); if (wash > 0.01f) drawRect(Color.White.copy(alpha = wash * 0.05f)) }
    return source to modifier
}

/**
 * Стеклянный отблеск поверх содержимого: светлый градиент сверху, лёгкая тень снизу
 * и тонкая светлая линия по верхнему краю.
 */
fun Modifier.livingSheen(): Modifier = drawWithContent {
    // The sheen is drawn after the content so it lies on top.
    drawContent()
    val w = size.width
    val h = size.height
    // A zero-size node draws only its content.
    if (w <= 0f || h <= 0f) return@drawWithContent
    // The highlight fades from 10% white at the top to transparent at 32% of the height.
    drawRect(
        brush = Brush.verticalGradient(
            colors = listOf(Color.White.copy(alpha = 0.10f), Color.Transparent),
            endY = h * 0.32f,
        )
    )
    // The shadow starts at 68% of the height and darkens to 5% black at the bottom.
    drawRect(
        brush = Brush.verticalGradient(
            colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.05f)),
            startY = h * 0.68f,
        )
    )
    // y 0.5 puts the hairline on the top pixel row across the full width.
    drawLine(
        color = Color.White.copy(alpha = 0.16f),
        start = androidx.compose.ui.geometry.Offset(0f, 0.5f),
        end = androidx.compose.ui.geometry.Offset(w, 0.5f),
    )
}

/** Появление диалога: масштаб 0.92 → 1 пружиной и прозрачность 0 → 1 за 200ms. */
@Composable
fun Modifier.livingDialogEnter(): Modifier {
    // The start values are remembered, so the entrance plays once each time the modifier enters
    // composition.
    val scale = remember { androidx.compose.animation.core.Animatable(0.92f) }
    val alpha = remember { androidx.compose.animation.core.Animatable(0f) }
    // Scale springs in a child coroutine while alpha runs its 200ms tween in parallel.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        launch { scale.animateTo(1f, spring(Spring.DampingRatioMediumBouncy, Spring.StiffnessMediumLow)) }
        alpha.animateTo(1f, tween(200))
    }
    // The values are read inside the layer block, so each frame updates only the layer.
    return this.graphicsLayer { scaleX = scale.value; scaleY = scale.value; this.alpha = alpha.value }
}
