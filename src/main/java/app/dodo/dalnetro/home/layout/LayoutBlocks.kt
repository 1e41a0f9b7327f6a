/*
 * The provider's home blocks as HomeContent draws them from the layout (style.config.home):
 * announcements, banners and link buttons in the layout's order (a tap on one with a link opens
 * it through HomeCallbacks.onOpenUrl), the connect control's options and the subscription cards'
 * settings. The app's own layout (AppLayoutResponse.DEFAULT) has no blocks, so none of these show
 * and the cards keep CardSettings.DEFAULT.
 */
package app.dodo.dalnetro.home.layout

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import app.layout.ConnectAnimation
import app.layout.ConnectSize
import app.layout.StatusBlock
import app.layout.StatusDisplayState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.OutlinedButton
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.draw.blur
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import app.layout.AppLayoutSync
import java.io.File
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.home.AddServerMethod
import app.layout.ActionKind
import app.layout.ActionsEvent
import app.layout.AddButtonsEvent
import app.layout.AnnouncementSection
import app.layout.AnnouncementTone
import app.layout.Banner
import app.layout.BannerSection
import app.layout.CardSettings
import app.layout.ConnectOptions
import app.layout.ConnectSection
import app.layout.LinkButton
import app.layout.LinkButtonSection
import app.layout.SubscriptionBlock
import kotlin.math.hypot

/** The connect block's options; null in the app's own layout. */
internal val HomeThemeStyle.connectOptions: ConnectOptions?
    get() = config.home.filterIsInstance<ConnectSection>().firstOrNull()?.options

/** The subscription block's card settings with the layout's renew link. */
internal val HomeThemeStyle.cardOptions: CardOptions
    get() = CardOptions(
        config.home.filterIsInstance<SubscriptionBlock>().firstOrNull()?.card ?: CardSettings.DEFAULT,
        renewUrl = config.renewLink,
    )

/**
 * One list item per announcement, banner or link button of the layout, in its order; two
 * half-width link buttons in a row share one line.
 */
internal fun LazyListScope.layoutBlocks(style: HomeThemeStyle, state: HomeScreenState, callbacks: HomeCallbacks, language: String) {
    val rows = ArrayList<List<Any>>()
    for (section in style.config.home) {
        when (section) {
            is AnnouncementSection, is ActionsEvent, is AddButtonsEvent -> rows += listOf(section)
            is BannerSection -> rows += listOf(section.banner)
            is LinkButtonSection -> {
                val last = rows.lastOrNull()
                val pair = last?.singleOrNull() as? LinkButton
                if (section.button.half && pair != null && pair.half) rows[rows.size - 1] = listOf(pair, section.button)
                else rows += listOf(section.button)
            }
            else -> {}
        }
    }
    for (row in rows) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for (block in row) {
                    val modifier = Modifier.weight(1f)
                    when (block) {
                        is AnnouncementSection -> LayoutAnnouncement(block, style, callbacks, modifier)
                        is Banner -> BannerCard(block, style, callbacks, modifier)
                        is LinkButton -> LinkButtonView(block, style, callbacks, modifier)
                        is ActionsEvent -> LayoutActions(block, style, state, callbacks, language, modifier)
                        is AddButtonsEvent -> LayoutAddButtons(block, style, callbacks, modifier)
                    }
                }
            }
        }
    }
}

/**
 * The actions block: one button per action for the selected server's subscription (the first
 * one while none is selected), as LayoutClickHandler kind 0 dispatches them: refresh, ping and
 * auto-select go to HomeCallbacks, renew opens the layout's renew link.
 */
@Composable
private fun LayoutActions(block: ActionsEvent, style: HomeThemeStyle, state: HomeScreenState, callbacks: HomeCallbacks, language: String, modifier: Modifier) {
    val subscription = state.stepCounter?.let { it.selectedSubscription ?: it.subscriptions.firstOrNull() }
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for (action in block.items.filterIsInstance<ActionKind>()) {
            val label = when (action) {
                ActionKind.REFRESH -> "layoutActionRefresh"
                ActionKind.PING -> "layoutActionPing"
                ActionKind.AUTO_SELECT -> "layoutActionAuto"
                ActionKind.RENEW -> "layoutActionRenew"
            }
            OutlinedButton(
                onClick = {
                    when (action) {
                        ActionKind.REFRESH -> subscription?.let(callbacks.onRefresh)
                        ActionKind.PING -> subscription?.let(callbacks.onPing)
                        ActionKind.AUTO_SELECT -> subscription?.let(callbacks.onAutoSelect)
                        ActionKind.RENEW -> style.config.renewLink?.let(callbacks.onOpenUrl)
                    }
                },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(style.cornerRadius.dp),
            ) {
                Text(LocalizedStrings.localize(language, label), color = style.primaryColor, fontFamily = style.fontFamily, maxLines = 1)
            }
        }
    }
}

/** The add-buttons block: scan a QR code and paste a key, as the layout enables them. */
@Composable
private fun LayoutAddButtons(block: AddButtonsEvent, style: HomeThemeStyle, callbacks: HomeCallbacks, modifier: Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (block.qrEnabled) OutlinedButton(onClick = { callbacks.onAddAction(AddServerMethod.QR) }, modifier = Modifier.weight(1f)) {
            Text(SettingsComposables.translateText("scan_qr_code"), color = style.primaryColor, fontFamily = style.fontFamily, maxLines = 1)
        }
        if (block.pasteEnabled) OutlinedButton(onClick = { callbacks.onAddAction(AddServerMethod.CLIPBOARD) }, modifier = Modifier.weight(1f)) {
            Text(SettingsComposables.translateText("clipboard"), color = style.primaryColor, fontFamily = style.fontFamily, maxLines = 1)
        }
    }
}

/** The announcement's text on a card, in the tone's color; a tap opens its link. */
@Composable
private fun LayoutAnnouncement(section: AnnouncementSection, style: HomeThemeStyle, callbacks: HomeCallbacks, modifier: Modifier) {
    val palette = style.layoutBackground
    val tone = when (section.tone) {
        AnnouncementTone.INFO -> style.primaryColor
        AnnouncementTone.WARNING -> Color(0xFFFF9F0A)
        AnnouncementTone.DANGER -> Color(0xFFFF3B30)
    }
    val shape = RoundedCornerShape(style.cornerRadius.dp)
    Text(
        text = section.text,
        color = palette.text,
        fontFamily = style.fontFamily,
        fontSize = 14.sp,
        modifier = modifier
            .clip(shape)
            .background(tone.copy(alpha = 0.16f))
            .then(section.link?.let { link -> Modifier.clickable(role = Role.Button) { callbacks.onOpenUrl(link) } } ?: Modifier)
            .padding(14.dp),
    )
}

/** The banner: its title and text over the gradient from colorFrom to colorTo, in its shape. */
@Composable
internal fun BannerCard(banner: Banner, style: HomeThemeStyle, callbacks: HomeCallbacks, modifier: Modifier) {
    val shape = ShapeOutlineGenerator(banner.shape)
    Column(
        modifier = modifier
            .clip(shape)
            .background(Brush.horizontalGradient(listOf(parseHexColor(banner.colorFrom, 1f), parseHexColor(banner.colorTo, 1f))), shape)
            .then(banner.link?.let { link -> Modifier.clickable(role = Role.Button) { callbacks.onOpenUrl(link) } } ?: Modifier)
            .padding(horizontal = 18.dp, vertical = 16.dp),
    ) {
        // The banner's picture, once AppLayoutSync has it on disk
        banner.picture?.let { picture ->
            val context = LocalContext.current
            val bitmap = remember(picture.id) { mutableStateOf<Bitmap?>(null) }
            LaunchedEffect(picture.id) {
                val file = File(File(context.filesDir, AppLayoutSync.IMAGES_DIR), picture.id + ".jpg")
                if (file.isFile) loadCachedBitmap(bitmap, file, context.resources.displayMetrics)
            }
            bitmap.value?.let {
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = banner.title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().aspectRatio(picture.width.toFloat() / picture.height).clip(RoundedCornerShape(8.dp)),
                )
            }
        }
        banner.title?.let {
            Text(it, color = Color.White, fontFamily = style.fontFamily, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        banner.text?.let {
            Text(it, color = Color.White.copy(alpha = 0.9f), fontFamily = style.fontFamily, fontSize = 14.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** The link button in its color (the accent when it has none), in its shape; a tap opens its link. */
@Composable
internal fun LinkButtonView(button: LinkButton, style: HomeThemeStyle, callbacks: HomeCallbacks, modifier: Modifier) {
    val color = button.color?.let { parseHexColor(it, 1f) } ?: style.primaryColor
    Button(
        onClick = { callbacks.onOpenUrl(button.link) },
        modifier = modifier,
        shape = ShapeOutlineGenerator(button.shape),
        colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = Color.White),
    ) {
        Text(button.text, fontFamily = style.fontFamily, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** The status block's display switches; null in the app's own layout (the timer shows). */
internal val HomeThemeStyle.statusDisplay: StatusDisplayState?
    get() = config.home.filterIsInstance<StatusBlock>().firstOrNull()?.status

/** The app's upload and download speed, sampled once a second while shown (trafficSpeedSampler). */
@Composable
internal fun TrafficSpeed(style: HomeThemeStyle, language: String) {
    val speed = remember { mutableStateOf<Pair<Long, Long>?>(null) }
    LaunchedEffect(Unit) { trafficSpeedSampler(true, speed) }
    val units = LocalizedStrings.localize(language, "layoutSpeedUnits").split('|')
    fun format(bytes: Long): String {
        var value = bytes.toDouble()
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) { value /= 1024; unit++ }
        return (if (unit == 0) "%.0f %s" else "%.1f %s").format(value, units[unit])
    }
    val (tx, rx) = speed.value ?: (0L to 0L)
    Text("\u2191 ${format(tx)}   \u2193 ${format(rx)}", color = style.layoutBackground.sub, fontFamily = style.fontFamily, fontSize = 13.sp)
}

/** The theme image filling the background, blurred when the layout asks, under its dim. */
@Composable
internal fun BoxScope.LayoutBackgroundImage(style: HomeThemeStyle, file: File) {
    val context = LocalContext.current
    val bitmap = remember(file) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(file) { loadCachedBitmap(bitmap, file, context.resources.displayMetrics) }
    val image = style.config.image
    bitmap.value?.let {
        Image(
            bitmap = it.asImageBitmap(),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.matchParentSize().then(if (image?.blur == true) Modifier.blur(16.dp) else Modifier),
        )
        Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = (image?.dim ?: 0) / 100f)))
    }
}

/** The connect orb's side for the layout's size; 148dp in the app's own layout. */
internal fun orbSize(options: ConnectOptions?): Dp = when (options?.size) {
    ConnectSize.SMALL -> 120.dp
    ConnectSize.LARGE -> 176.dp
    else -> 148.dp
}

/**
 * The layout's connect animation on the orb while the tunnel is connected or busy (the params'
 * danger state; pressed is its highlight): the orb scales by likeScale (width), getFlipCardA11y
 * (height) and breatheScale, and a glow
 * of targetSize dp at targetAlpha in the animation color (the accent when none) surrounds it, as
 * OrbAnimationParams computes them from the animation's progress (one cycle of 1.6 s).
 */
@Composable
internal fun Modifier.connectAnimation(style: HomeThemeStyle, options: ConnectOptions?, active: Boolean, pressed: Boolean): Modifier {
    if (options == null || options.animation == ConnectAnimation.NONE) return this
    val progress = if (active) {
        val transition = rememberInfiniteTransition(label = "orb")
        transition.animateFloat(0f, 1f, infiniteRepeatable(tween(1600), RepeatMode.Reverse), label = "orbProgress").value
    } else 0f
    val params = OrbAnimationParams(style, options, options.label, 1600L, 0L, 0L, true, pressed, true, active, WeightedGroup(progress, emptyList<Any>()), false)
    val glow = options.animationColor?.let { parseHexColor(it, 1f) } ?: style.primaryColor
    return this
        .drawBehind {
            if (params.hasGlowEffect() || pressed) {
                drawCircle(glow.copy(alpha = params.targetAlpha()), radius = size.minDimension / 2f + params.targetSize().dp.toPx())
            }
        }
        .graphicsLayer {
            // JELLY widens while it flattens (getFlipCardA11y), the others scale evenly.
            scaleX = params.likeScale() * params.breatheScale()
            scaleY = params.getFlipCardA11y() * params.breatheScale()
        }
}

/** The four corners of a w by h rectangle, clockwise from the top left, each with its radius. */
internal fun roundedOutline(w: Float, h: Float, topLeft: Float, topRight: Float, bottomRight: Float, bottomLeft: Float): List<Triple<Float, Float, Float>> =
    listOf(Triple(0f, 0f, topLeft), Triple(w, 0f, topRight), Triple(w, h, bottomRight), Triple(0f, h, bottomLeft))

/**
 * Where a corner at (x, y) rounded by r meets the edge towards its neighbour (nx, ny): r along
 * that edge, at most half of it, so two rounded corners never cross.
 */
internal fun arcPoint(x: Float, y: Float, r: Float, nx: Float, ny: Float): Offset {
    val length = hypot(nx - x, ny - y)
    if (length == 0f) return Offset(x, y)
    val t = minOf(r, length / 2f) / length
    return Offset(x + (nx - x) * t, y + (ny - y) * t)
}
