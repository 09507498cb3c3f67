/*
 * Provides the shared visual layer of the Compose UI. It holds two colour palettes, a monospace
 * font, shapes, colour tokens that look up whichever palette [Theme] currently holds, text and
 * money formatting, and small composables for text, buttons, sheets, tags, toasts and images. Each
 * token is a getter, and composable colour defaults are evaluated at each call, so nothing
 * captures a palette at startup. [inkOn] picks text colours by matching a fill against palette
 * entries. The modifiers soft, fluffy and card stack shadows, glows and surfaces that the buttons,
 * sheet and toast build on.
 */
package ro.gallario.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import java.util.Locale

// ── theme ────────────────────────────────────────────────────────────────────

// Light and dark palettes; [Theme] holds the active one. Arguments follow the
// [Palette] constructor order.
internal val GallarioLight = Palette(
    false,
    Color(0xFFF5F2FA), Color(0xFFFFFFFF), Color(0xFFE6E0F0),
    Color(0xFFF5BC2F), Color(0xFF170330), Color(0xFFE8354F),
    Color(0xFF1F9D63), Color.White,
    Color(0xFFD97A14), Color(0xFFC2203A), Color(0xFFE8354F), Color.White,
    Color(0xFF170330), Color.White, Color(0xFF4A3878),
    Color(0x3324104A), Color(0xFF24104A), Color(0x99170330),
    Color(0xFF0F021F), Color(0xFFFFE0E4), Color(0xFFFFB8C1), Color(0xFFFFF3CF), Color(0xFFDDF5E9),
    Color(0xFFE6E0F0), Color(0xFFC9C0DD),
)

/**
 * Takes the same arguments in the same order as GallarioLight, but with true instead of false as
 * the leading flag.
 */
internal val GallarioDark = Palette(
    true,
    Color(0xFF170330), Color(0xFF24104A), Color(0xFF4A3878),
    Color(0xFFFFD05F), Color(0xFF170330), Color(0xFFFFD05F),
    Color(0xFF3FCF8E), Color(0xFF0F021F),
    Color(0xFFFFA94D), Color(0xFFFF8696), Color(0xFFFF4F66), Color(0xFF0F021F),
    Color(0xFFF5F2FA), Color(0xFF170330), Color(0xFFC9C0DD),
    Color(0x80000000), Color(0xFF0F021F), Color(0xB30F021F),
    Color(0xFF0F021F), Color(0xFF4D1736), Color(0xFF63203F), Color(0xFF4A3524), Color(0xFF1C4648),
    Color(0xFF33205F), Color(0xFF4A3878),
)

// Monospace text family.
internal val Mono = FontFamily(
    Font(R.font.martian_mono, FontWeight.Normal),
    Font(R.font.martian_mono, FontWeight.Bold, variationSettings = FontVariation.Settings(FontVariation.weight(700))),
    Font(R.font.martian_mono, FontWeight.ExtraBold, variationSettings = FontVariation.Settings(FontVariation.weight(800))),
)

/**
 * Its 12dp radius matches the default corner of fluffy, so a button's glow follows the button's
 * clipped outline.
 */
internal val BtnShape = RoundedCornerShape(12.dp)
/**
 * Default shape for soft and card, and the shape of the toast.
 */
internal val CardShape = RoundedCornerShape(16.dp)

// ── palette: every token reads the active [Theme] ────────────────────────────

internal val bg: Color get() = Theme.palette.bg
/**
 * Each token re-reads Theme.palette on every access, so replacing the palette changes what every
 * later read returns.
 */
internal val panel: Color get() = Theme.palette.panel
internal val line: Color get() = Theme.palette.line

/**
 * accentText is a separate token from accent; it is the default glyph colour of SignButton.
 */
internal val accent: Color get() = Theme.palette.accent
internal val onAccent: Color get() = Theme.palette.onAccent
internal val accentText: Color get() = Theme.palette.accentText
internal val ok: Color get() = Theme.palette.ok
internal val onOk: Color get() = Theme.palette.onOk
internal val warn: Color get() = Theme.palette.warn
internal val bad: Color get() = Theme.palette.bad
/**
 * badSolid is the default Tag fill; inkOn pairs both bad and badSolid with onBad.
 */
internal val badSolid: Color get() = Theme.palette.badSolid
internal val onBad: Color get() = Theme.palette.onBad

/**
 * Default text colour of T and default fill of CloseButton.
 */
internal val ink: Color get() = Theme.palette.ink
internal val onInk: Color get() = Theme.palette.onInk
internal val muted: Color get() = Theme.palette.muted

// Shadow tint and the toast background.
internal val shade: Color get() = Theme.palette.shade
/**
 * Toast text is drawn in fixed white, not a palette colour, so only this background follows the
 * theme.
 */
internal val night: Color get() = Theme.palette.night

/** Text colour that reads on the given fill. Palette fills map to their
 *  paired ink; any other fill gets dark or white text by its luminance. */
internal fun inkOn(fill: Color): Color {
    // Reads the palette once so that every branch compares against the same palette.
    val p = Theme.palette
    // Matching uses Color value equality and the first matching branch wins. In the dark palette
    // accent and accentText hold the same value, so an accentText fill gets onAccent.
    return when (fill) {
        p.accent -> p.onAccent
        p.ok -> p.onOk
        p.badSolid, p.bad -> p.onBad
        p.ink -> p.onInk
        // Any unmatched fill above 0.5 luminance, such as white at 1.0, gets the dark literal; at
        // exactly 0.5 or below it gets white.
        p.panel, p.bg -> p.ink
        else -> if (fill.luminance() > 0.5f) Color(0xFF170330) else Color.White
    }
}

// Upper-cases with Romanian locale rules.
internal fun String.caps(): String = uppercase(Locale("ro"))
/**
 * The extension and this function would both compile to a static caps(String) on the JVM, so this
 * one is renamed to avoid the clash.
 */
@JvmName("capsOf") internal fun caps(s: String): String = s.caps()

/**
 * Whole values drop decimals: 12.0 gives "12 lei" and 12.5 gives "12,50 lei". Locale.ROOT
 * guarantees a '.' for the replace. A value like 12.999 is not whole, so it rounds to "13,00 lei".
 */
internal fun money(v: Double): String =
    (if (v % 1.0 == 0.0) "%.0f".format(Locale.ROOT, v)
    else "%.2f".format(Locale.ROOT, v).replace('.', ',')) + " lei"

// ── primitives ───────────────────────────────────────────────────────────────

// Mono text; line height grows looser for small sizes.
@Composable
internal fun T(
    text: String, sp: Int = 14, color: Color = ink, weight: FontWeight = FontWeight.Normal,
    modifier: Modifier = Modifier, maxLines: Int = Int.MAX_VALUE,
    align: TextAlign? = null,
) = Text(
    text, modifier, color, fontSize = sp.sp, fontFamily = Mono, fontWeight = weight,
    letterSpacing = (-0.03).em, textAlign = align,
    lineHeight = (sp * if (sp <= 16) 1.5f else 1.25f).sp,
    maxLines = maxLines, overflow = TextOverflow.Ellipsis,
)

/** Swallows taps so they don't reach whatever is under it. */
internal fun Modifier.blockTouches(): Modifier =
    pointerInput(Unit) { detectTapGestures {} }

/** Soft shadow tinted with [shade]. */
internal fun Modifier.soft(
    shape: RoundedCornerShape = CardShape, elevation: Dp = 8.dp,
): Modifier = shadow(elevation, shape, ambientColor = shade, spotColor = shade)

/** Blurry glow behind a rounded shape: two stacked blurred shadow passes, a
 *  wide soft one plus a tight one close to the edge. */
internal fun Modifier.fluffy(color: Color, corner: Dp = 12.dp): Modifier =
    drawBehind {
        // setShadowLayer exists only on the framework Paint, so drawing goes through the native
        // Android canvas.
        val c = drawContext.canvas
        // The same radius is used for both the x and y corner radii.
        val r = corner.toPx()
        // (offsetY dp, blur dp, inset dp, alpha)
        listOf(
            listOf(10f, 28f, 4f, 0.30f),   // wide, airy
            listOf(2f, 6f, 0f, 0.14f),     // thin ring snug to the edge
        ).forEach { (dy, blur, inset, a) ->
            val paint = Paint().asFrameworkPaint().apply {
                isAntiAlias = true
                // A transparent fill means the rect itself paints nothing and only its shadow
                // layer shows.
                this.color = android.graphics.Color.TRANSPARENT
                // The pass alpha replaces the given colour's own alpha. The shadow falls straight
                // down by dy; at density 2 the wide pass blurs by 56px and drops 20px.
                setShadowLayer(blur.dp.toPx(), 0f, dy.dp.toPx(), color.copy(alpha = a).toArgb())
            }
            // The inset shrinks the rect on every side, so the wide pass starts 4dp inside the
            // edge while the tight pass hugs it.
            val o = inset.dp.toPx()
            // This is drawn behind the content and is not clipped here, so the blur spreads past
            // the layout bounds.
            c.nativeCanvas.drawRoundRect(o, o, size.width - o, size.height - o, r, r, paint)
        }
    }

// Panel surface: soft shadow, clipped panel fill and a 1dp [line] border.
internal fun Modifier.card(shape: RoundedCornerShape = CardShape): Modifier =
    soft(shape).clip(shape).background(panel).border(1.dp, line, shape)

// ── buttons ──────────────────────────────────────────────────────────────────

/** Primary button; glows while enabled. */
@Composable
internal fun BigButton(
    label: String, modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color = accent,
    textColor: Color = inkOn(color),
    height: Dp = 60.dp, onClick: () -> Unit,
) {
    // A panel or white fill glows in the palette's glow colour; any other fill glows in its own
    // colour.
    val glow = if (color == panel || color == Color.White) Theme.palette.glow else color
    // Modifier order matters. fluffy comes before clip, so the glow stays outside the rounded
    // shape. The background comes after clip, so the fill is rounded. The padding is last, so it
    // only insets the label. A disabled button drops the glow and is drawn at 0.4 alpha.
    Box(
        modifier
            .height(height).alpha(if (enabled) 1f else 0.4f)
            .then(if (enabled) Modifier.fluffy(glow) else Modifier)
            .clip(BtnShape).background(color)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label is upper-cased with Romanian rules and kept to one line, with an ellipsis when
        // it is too long.
        T(label.caps(), 15, textColor, FontWeight.Bold, maxLines = 1)
    }
}

/** Square ± button. */
@Composable
internal fun SignButton(
    sign: String, modifier: Modifier = Modifier,
    size: Dp = 44.dp, color: Color = panel, textColor: Color = accentText,
    borderColor: Color = line,
    enabled: Boolean = true, onClick: () -> Unit,
) = Box(
    modifier.size(size).alpha(if (enabled) 1f else 0.35f)
        .clip(BtnShape).background(color).border(1.dp, borderColor, BtnShape)
        .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
    contentAlignment = Alignment.Center,
) {
    // At 20sp the line-height factor drops to 1.25, giving 25sp instead of the 1.5 used at 16sp
    // and below.
    T(sign, 20, textColor, FontWeight.Bold)
}

// ── sheets and chrome ────────────────────────────────────────────────────────

/** Dimmed sheet frame: tapping the backdrop dismisses; a centred sheet floats
 *  as a rounded card, otherwise it sits at the bottom. */
@Composable
internal fun Sheet(
    centered: Boolean, onDismiss: () -> Unit, content: @Composable () -> Unit,
) = Box(
    Modifier.fillMaxSize().background(Theme.palette.scrim).clickable(onClick = onDismiss),
    contentAlignment = if (centered) Alignment.Center else Alignment.BottomCenter,
) {
    // A bottom sheet rounds only its top corners because it spans the full width and rests on the
    // bottom edge.
    val shape = if (centered) RoundedCornerShape(24.dp)
        else RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
    // The width cap applies before the 24dp margin, so a centred sheet's panel is at most 552dp
    // wide. blockTouches sits inside the clip, so taps on the sheet never reach the backdrop's
    // dismiss handler.
    Column(
        (if (centered) Modifier.widthIn(max = 600.dp).padding(24.dp) else Modifier.fillMaxWidth())
            .clip(shape).background(panel).blockTouches().padding(if (centered) 28.dp else 18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Content stacks with 12dp gaps, start-aligned, inside 28dp or 18dp inner padding.
        content()
    }
}

/** Round X close button. `color` is the fill; the glyph defaults to a
 *  contrasting ink derived from that fill. */
@Composable
internal fun CloseButton(
    modifier: Modifier = Modifier,
    color: Color = ink,
    glyph: Color = inkOn(color),
    size: Dp = 48.dp, onClick: () -> Unit,
) = Box(
    modifier.size(size).soft(RoundedCornerShape(50), 6.dp)
        .clip(CircleShape).background(color)
        .clickable(onClickLabel = "Close", role = Role.Button, onClick = onClick),
    contentAlignment = Alignment.Center,
) {
    // Remembered per glyph colour so the draw lambda isn't rebuilt on each recompose.
    val dash = remember<DrawScope.() -> Unit>(glyph) {
        {
            // The canvas is 0.34 of the button size, so the default 48dp button gives an X about
            // 16.3dp wide.
            val arm = this.size.width
            val off = Offset(0f, 0f); val dia = Offset(arm, arm)
            // The stroke is 26% of the arm. Round caps extend half the stroke past the canvas
            // corners.
            val w = arm * 0.26f
            drawLine(glyph, off, dia, w, StrokeCap.Round)
            drawLine(glyph, Offset(arm, 0f), Offset(0f, arm), w, StrokeCap.Round)
        }
    }
    // The shadow's RoundedCornerShape(50) means 50% corners, which matches the CircleShape clip.
    Canvas(Modifier.size(size * 0.34f), dash)
}

/** Compact UPPERCASE chip for statuses. */
@Composable
internal fun Tag(
    text: String, color: Color = badSolid,
    textColor: Color = inkOn(color),
) = Box(
    Modifier.clip(RoundedCornerShape(6.dp)).background(color)
        .padding(horizontal = 8.dp, vertical = 3.dp),
) {
    // Chip text is 10sp on one line, so its line height is 15sp.
    T(text.caps(), 10, textColor, FontWeight.Bold, maxLines = 1)
}

/** Floating toast. Purely display: [onGone] fires when it should disappear
 *  (tap or timeout); the caller owns and clears the model. */
@Composable
internal fun ToastHost(
    toast: Toast?, modifier: Modifier = Modifier,
    onGone: () -> Unit,
) {
    // Returning before LaunchedEffect means no timer runs while there is no toast.
    if (toast == null) return
    // Auto-dismiss once per toast id.
    LaunchedEffect(toast.id) {
        // A toast with a new id cancels this wait and starts a fresh 4000 ms one. A tap calls
        // onGone directly without waiting.
        delay(4000); onGone()
    }
    // The whole row is tappable and is at most 520dp wide.
    Row(
        modifier.widthIn(max = 520.dp).soft(CardShape, 16.dp).clip(CardShape)
            .background(night).clickable(onClick = onGone)
            .padding(start = 20.dp, top = 14.dp, end = 24.dp, bottom = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Bad toasts get the accent dot; all others get a fixed literal colour that does not
        // change with the palette.
        Box(
            Modifier.size(10.dp).clip(CircleShape)
                .background(if (toast.bad) accent else Color(0xFF22C55E)),
        )
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            T(toast.title, 14, Color.White, FontWeight.Bold)
            // The body line is skipped when empty, so title-only toasts have no blank gap.
            if (toast.text.isNotEmpty()) T(toast.text, 12, Color.White.copy(alpha = 0.8f))
        }
    }
}

/** Remote image with a placeholder letter until it loads. */
@Composable
internal fun Pic(url: String?, modifier: Modifier = Modifier) {
    // The state is keyed on url and seeded from Pics.cache synchronously, so a cached image
    // appears on the first frame without the placeholder. A new url starts over.
    val bitmap = remember(url) { mutableStateOf(url?.let { Pics.cache[it] }) }
    // Loading runs only when the cache missed. A url change cancels and restarts it. If the load
    // yields null, the placeholder stays.
    LaunchedEffect(url) { if (bitmap.value == null && url != null) bitmap.value = Pics.load(url) }
    val loaded = bitmap.value
    if (loaded != null) {
        // Crop fills the modifier's bounds and trims whatever overflows; the image has no content
        // description.
        Image(loaded, null, modifier, contentScale = ContentScale.Crop)
    } else {
        // A null url always shows this placeholder, coloured by the palette's blank and blankInk.
        Box(modifier.background(Theme.palette.blank), Alignment.Center) {
            T("K", 26, Theme.palette.blankInk, FontWeight.ExtraBold)
        }
    }
}
