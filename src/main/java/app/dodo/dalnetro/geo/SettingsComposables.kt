/*
 * The shared settings widget kit and the text lookup by key that the settings, geodata, home and
 * action screens call: texts in the current language (translateText by key, localizedText by a
 * Russian/English pair), styled and subtitle texts, the card, section and page modifiers, rows with
 * switches, radio marks and values, buttons and chips, the settings page scaffold, a few stock
 * icons, and the strict UTF-8 / JSON helpers the layout parser uses. Colours come from ThemeColors,
 * so everything follows its dark flag.
 *
 * Texts by key: this table holds the snake_case keys the screens look up (English and Russian);
 * keys held by the app's other tables (actions2.LocaleStrings, actions2.LocalizedStrings,
 * ui.LocalizedStrings2) are read from there, and an unknown key is shown as itself.
 */
package app.dodo.dalnetro.geo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderColors
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dodo.dalnetro.ui.EnabledSwitch
import app.dodo.dalnetro.ui.IconBadge
import app.dodo.dalnetro.ui.LocalizedStrings2
import app.dodo.dalnetro.ui.ThemeColors
import app.dodo.dalnetro.ui.TopBar
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.Locale

object SettingsComposables {

    /** English first: every other language falls back to it key by key. */
    private val texts: Map<String, Map<String, String>> = mapOf(
        "en" to mapOf(
            "active" to "Active",
            "inactive" to "Inactive",
            "expires_at" to "Expires",
            "subscription" to "Key",
            "subscription_settings" to "Key settings",
            "loading_subscription" to "Loading key…",
            "pin_subscription" to "Pin",
            "unpin_subscription" to "Unpin",
            "delete_subscription_confirm" to "Delete this key?",
            "vpn_disconnect_before_delete" to "Disconnect the VPN before deleting the key.",
            "disconnect_and_delete" to "Disconnect and delete",
            "delete" to "Delete",
            "save" to "Save",
            "apply" to "Apply",
            "confirm" to "Confirm",
            "confirm_delete" to "Delete?",
            "confirm_update" to "Update?",
            "please_select" to "Please select",
            "connect" to "Connect",
            "disconnect" to "Disconnect",
            "status_connected" to "Connected",
            "status_connecting" to "Connecting…",
            "status_disconnected" to "Disconnected",
            "status_disconnecting" to "Disconnecting…",
            "home_tab" to "Home",
            "settings_tab" to "Settings",
            "settings" to "Settings",
            "settings_section_connection" to "Connection",
            "appearance_theme" to "Dark theme",
            "appearance_theme_sub" to "Use the dark colour theme",
            "our_community" to "Our community",
            "privacy_policy" to "Privacy policy",
            "set_language" to "Language",
            "select_language" to "Select language",
            "language_label" to "Language",
            "scan_qr_code" to "Scan QR code",
            "enter_manually" to "Enter manually",
            "clipboard" to "From clipboard",
            "tv_qr_no_servers" to "No servers",
            "ping_settings_title" to "Ping settings",
            "ping_settings_timeout" to "Timeout, seconds",
            "ping_settings_platform_checks" to "Platform checks",
            "connection_url_label" to "Test URL",
            "smart_routing_title" to "Smart routing",
            "smart_routing_ru_everything_direct" to "Russian sites directly",
            "smart_routing_ru_everything_direct_sub" to "Russian domains and addresses bypass the VPN.",
            "smart_routing_cn_direct" to "Chinese sites directly",
            "smart_routing_cn_direct_sub" to "Chinese domains and addresses bypass the VPN.",
            "smart_routing_hint" to "Reconnect after changing the routing rules.",
        ),
        "ru" to mapOf(
            "active" to "Активен",
            "inactive" to "Неактивен",
            "expires_at" to "Закончится",
            "subscription" to "Ключ",
            "subscription_settings" to "Настройки ключа",
            "loading_subscription" to "Загружаем ключ…",
            "pin_subscription" to "Закрепить",
            "unpin_subscription" to "Открепить",
            "delete_subscription_confirm" to "Удалить этот ключ?",
            "vpn_disconnect_before_delete" to "Перед удалением ключа отключите VPN.",
            "disconnect_and_delete" to "Отключить и удалить",
            "delete" to "Удалить",
            "save" to "Сохранить",
            "apply" to "Применить",
            "confirm" to "Подтвердить",
            "confirm_delete" to "Удалить?",
            "confirm_update" to "Обновить?",
            "please_select" to "Выберите",
            "connect" to "Подключить",
            "disconnect" to "Отключить",
            "status_connected" to "Подключено",
            "status_connecting" to "Подключение…",
            "status_disconnected" to "Отключено",
            "status_disconnecting" to "Отключение…",
            "home_tab" to "Главная",
            "settings_tab" to "Настройки",
            "settings" to "Настройки",
            "settings_section_connection" to "Подключение",
            "appearance_theme" to "Тёмная тема",
            "appearance_theme_sub" to "Использовать тёмное оформление",
            "our_community" to "Наше сообщество",
            "privacy_policy" to "Политика конфиденциальности",
            "set_language" to "Язык",
            "select_language" to "Выберите язык",
            "language_label" to "Язык",
            "scan_qr_code" to "Сканировать QR-код",
            "enter_manually" to "Ввести вручную",
            "clipboard" to "Из буфера обмена",
            "tv_qr_no_servers" to "Нет серверов",
            "ping_settings_title" to "Настройки пинга",
            "ping_settings_timeout" to "Таймаут, секунды",
            "ping_settings_platform_checks" to "Проверки платформ",
            "connection_url_label" to "Тестовый URL",
            "smart_routing_title" to "Умная маршрутизация",
            "smart_routing_ru_everything_direct" to "Российские сайты напрямую",
            "smart_routing_ru_everything_direct_sub" to "Российские домены и адреса идут мимо VPN.",
            "smart_routing_cn_direct" to "Китайские сайты напрямую",
            "smart_routing_cn_direct_sub" to "Китайские домены и адреса идут мимо VPN.",
            "smart_routing_hint" to "После изменения правил переподключитесь.",
        ),
    )

    /**
     * The text for key in the language (its first two letters): this table, then English here,
     * then the app's other tables; a key no table holds comes back as itself.
     */
    @JvmStatic
    fun translate(languageCode: String, key: String): String {
        val code = languageCode.lowercase(Locale.ROOT).take(2)
        texts[code]?.get(key)?.let { return it }
        texts["en"]?.get(key)?.let { return it }
        val others = listOf(
            { actions2.LocaleStrings.localize(key, code) },
            { actions2.LocalizedStrings.localize(code, key) },
            { LocalizedStrings2.translate(code, key) },
        )
        for (lookup in others) {
            val text = lookup()
            if (text != key) return text
        }
        return key
    }

    /** The language the screen is shown in: the first locale of the current configuration. */
    @Composable
    @JvmStatic
    fun currentLanguage(): String = LocalConfiguration.current.locales[0].language

    @Composable
    @JvmStatic
    fun translateText(key: String): String = translate(currentLanguage(), key)

    @Composable
    @JvmStatic
    fun localizedString(key: String): String = translate(currentLanguage(), key)

    @Composable
    @JvmStatic
    fun localized(key: String): String = translate(currentLanguage(), key)

    /** The Russian text for a Russian screen, the English one for every other language. */
    @Composable
    @JvmStatic
    fun localizedText(ru: String, en: String): String = pick(currentLanguage(), ru, en)

    @Composable
    @JvmStatic
    fun localized(ru: String, en: String): String = pick(currentLanguage(), ru, en)

    @JvmStatic
    fun pick(languageCode: String, ru: String, en: String): String =
        if (languageCode.lowercase(Locale.ROOT).startsWith("ru")) ru else en

    /** Text at fontSize sp; lineHeightScale times the size gives the line height. */
    @Composable
    @JvmStatic
    fun styledText(
        text: String,
        fontSize: Int,
        fontWeight: FontWeight? = null,
        color: Color = Color.Unspecified,
        lineHeightScale: Float? = null,
        modifier: Modifier = Modifier,
    ) {
        Text(
            text = text,
            modifier = modifier,
            color = color,
            fontSize = fontSize.sp,
            fontWeight = fontWeight,
            lineHeight = if (lineHeightScale != null) (fontSize * lineHeightScale).sp else androidx.compose.ui.unit.TextUnit.Unspecified,
        )
    }

    @Composable
    @JvmStatic
    fun sectionLabel(text: String, fontSize: Int, fontWeight: FontWeight? = null, color: Color = ThemeColors.getTextColor()) =
        styledText(text, fontSize, fontWeight, color)

    /** Secondary text under a title, in the muted text colour. */
    @Composable
    @JvmStatic
    fun subtitleText(
        text: String,
        modifier: Modifier = Modifier,
        fontSize: Int = 14,
        color: Color = ThemeColors.getTextColor(),
    ) {
        Text(text = text, modifier = modifier, color = color, fontSize = fontSize.sp, lineHeight = (fontSize * 1.4f).sp)
    }

    /** A rounded card on the card colour with a thin outline; padding insets the content. */
    @JvmStatic
    fun cardModifier(modifier: Modifier = Modifier, padding: Dp = 16.dp): Modifier {
        val shape = RoundedCornerShape(20.dp)
        return modifier
            .clip(shape)
            .background(ThemeColors.getCardColor(), shape)
            .border(0.8.dp, ThemeColors.getDividerColor(), shape)
            .padding(padding)
    }

    /** A settings section: the same card as cardModifier. */
    @JvmStatic
    fun sectionModifier(modifier: Modifier = Modifier, padding: Dp = 16.dp): Modifier = cardModifier(modifier, padding)

    /** A whole settings page: the page colour with the page margins. */
    @JvmStatic
    fun pageModifier(modifier: Modifier = Modifier): Modifier =
        modifier.background(ThemeColors.getPrimaryColor()).padding(horizontal = 16.dp, vertical = 12.dp)

    @Composable
    @JvmStatic
    fun divider(color: Color = ThemeColors.getDividerColor(), thickness: Dp = 0.6.dp) {
        HorizontalDivider(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), thickness = thickness, color = color)
    }

    /** A progress line shown while a long action runs. */
    @Composable
    @JvmStatic
    fun separator(modifier: Modifier? = null) {
        LinearProgressIndicator(
            modifier = (modifier ?: Modifier).fillMaxWidth().padding(vertical = 8.dp),
            color = ThemeColors.blueColor,
            trackColor = ThemeColors.getDividerColor(),
        )
    }

    /** A 40dp badge with the icon, as on the settings rows. */
    @Composable
    @JvmStatic
    fun iconBadge(icon: ImageVector) = IconBadge(icon)

    /** A small rounded box the content sits centred in (an icon beside a section text). */
    @Composable
    @JvmStatic
    fun roundedContainer(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
        Box(
            modifier = modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(ThemeColors.getHoveredColor().copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
            content = content,
        )
    }

    /** A card section that holds content inset from the page edges. */
    @Composable
    @JvmStatic
    fun insetContainer(modifier: Modifier? = null, content: @Composable ColumnScope.() -> Unit) {
        Column(modifier = cardModifier((modifier ?: Modifier).fillMaxWidth().padding(vertical = 6.dp), 12.dp), content = content)
    }

    /** Content drawn in the theme's text colour. */
    @Composable
    @JvmStatic
    fun themedContent(content: @Composable () -> Unit) {
        CompositionLocalProvider(LocalContentColor provides ThemeColors.getBackgroundColor(), content = content)
    }

    /** A dot in the OK colour when active, in the muted colour otherwise. */
    @Composable
    @JvmStatic
    fun statusDot(active: Boolean) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(if (active) ThemeColors.greenColor else ThemeColors.getTextColor()))
    }

    /** A title with an optional subtitle and a switch; only the switch toggles. */
    @Composable
    @JvmStatic
    fun switchPreference(
        title: String,
        subtitle: String?,
        checked: Boolean,
        enabled: Boolean = true,
        modifier: Modifier = Modifier,
        onCheckedChange: (Boolean) -> Unit,
    ) {
        Row(
            modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(title, color = ThemeColors.getBackgroundColor(), fontSize = 15.sp, fontWeight = FontWeight.Medium)
                if (!subtitle.isNullOrEmpty()) {
                    Text(subtitle, color = ThemeColors.getTextColor(), fontSize = 13.sp, lineHeight = 17.5.sp)
                }
            }
            Spacer(Modifier.width(12.dp))
            EnabledSwitch(checked, enabled, onCheckedChange)
        }
    }

    /** A tappable title with a switch showing checked; a tap anywhere on the row calls onClick. */
    @Composable
    @JvmStatic
    fun buttonRow(title: String, checked: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, modifier = Modifier.weight(1f), color = ThemeColors.getBackgroundColor(), fontSize = 15.sp)
            EnabledSwitch(checked, enabled) { onClick() }
        }
    }

    /** One choice of a list: a radio mark and the label; divider draws a line under it. */
    @Composable
    @JvmStatic
    fun optionRow(label: String, selected: Boolean, divider: Boolean = false, onClick: () -> Unit) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(
                selected = selected,
                onClick = onClick,
                colors = RadioButtonDefaults.colors(selectedColor = ThemeColors.blueColor, unselectedColor = ThemeColors.getTextColor()),
            )
            Text(label, color = ThemeColors.getBackgroundColor(), fontSize = 15.sp)
        }
        if (divider) divider()
    }

    /** A label on the left and its value on the right. */
    @Composable
    @JvmStatic
    fun settingsRow(label: String, value: String) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, modifier = Modifier.weight(1f), color = ThemeColors.getBackgroundColor(), fontSize = 15.sp)
            Text(value, color = ThemeColors.getTextColor(), fontSize = 14.sp)
        }
    }

    /**
     * A row of leading content, the text (and value under it when given) and trailing content;
     * tappable when onClick is set.
     */
    @Composable
    @JvmStatic
    fun settingsRow(
        text: String,
        textStyle: TextStyle,
        value: String? = null,
        iconContent: (@Composable () -> Unit)? = null,
        trailingIcon: (@Composable () -> Unit)? = null,
        onClick: (() -> Unit)? = null,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                .heightIn(min = 52.dp)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (iconContent != null) {
                Box(Modifier.size(32.dp), contentAlignment = Alignment.Center) { iconContent() }
                Spacer(Modifier.width(12.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(text, style = textStyle, color = ThemeColors.getBackgroundColor())
                if (!value.isNullOrEmpty()) Text(value, color = ThemeColors.getTextColor(), fontSize = 13.sp)
            }
            if (trailingIcon != null) {
                CompositionLocalProvider(LocalContentColor provides ThemeColors.blueColor) { trailingIcon() }
            }
        }
    }

    /**
     * The main action of a section: a filled button with a leading icon (the running indicator
     * when icon is set, otherwise iconContent). iconSize is the icon's size in dp.
     */
    @Composable
    @JvmStatic
    fun settingsItem(
        title: String,
        onClick: () -> Unit,
        modifier: Modifier = Modifier,
        enabled: Boolean = true,
        height: Dp = 48.dp,
        iconContent: ImageVector? = null,
        icon: ImageVector? = null,
        iconSize: Int = 20,
    ) {
        Button(
            onClick = onClick,
            modifier = modifier.height(height),
            enabled = enabled,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = ThemeColors.blueColor, contentColor = Color.White),
        ) {
            val shown = icon ?: iconContent
            if (shown != null) {
                Icon(shown, null, Modifier.size(minOf(iconSize, 24).dp))
                Spacer(Modifier.width(8.dp))
            }
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        }
    }

    /** A filled button, with a progress mark instead of the text while busy. */
    @Composable
    @JvmStatic
    fun PrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, busy: Boolean = false, enabled: Boolean = true) {
        Button(
            onClick = onClick,
            modifier = modifier.fillMaxWidth().height(48.dp),
            enabled = enabled && !busy,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = ThemeColors.blueColor, contentColor = Color.White),
        ) {
            if (busy) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
            else Text(text, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        }
    }

    /** An outlined button with an optional leading icon. */
    @Composable
    @JvmStatic
    fun chipButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, icon: ImageVector? = null) {
        OutlinedButton(onClick = onClick, modifier = modifier, enabled = enabled, shape = RoundedCornerShape(14.dp)) {
            if (icon != null) {
                Icon(icon, null, Modifier.size(18.dp), tint = ThemeColors.blueColor)
                Spacer(Modifier.width(8.dp))
            }
            Text(text, color = ThemeColors.getBackgroundColor(), fontSize = 14.sp)
        }
    }

    /** A row action (copy, clear): an outlined button like chipButton. */
    @Composable
    @JvmStatic
    fun actionButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, icon: ImageVector? = null) =
        chipButton(text, onClick, modifier, enabled, icon)

    /** A tappable line of text with an optional leading icon, in color (the accent when unspecified). */
    @Composable
    @JvmStatic
    fun menuItem(
        title: String,
        onClick: () -> Unit,
        modifier: Modifier? = null,
        enabled: Boolean = true,
        color: Color = Color.Unspecified,
        icon: ImageVector? = null,
    ) {
        val tint = if (color == Color.Unspecified) ThemeColors.blueColor else color
        Row(
            modifier = (modifier ?: Modifier).fillMaxWidth().clickable(enabled = enabled, onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) {
                Icon(icon, null, Modifier.size(20.dp), tint = tint)
                Spacer(Modifier.width(12.dp))
            }
            Text(title, color = if (enabled) tint else tint.copy(alpha = 0.4f), fontSize = 15.sp)
        }
    }

    /** The settings entry that opens the language page: the language icon, the label and a chevron. */
    @Composable
    @JvmStatic
    fun languageEntry(label: String, onClick: () -> Unit) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconBadge(languageIcon())
            Text(label, modifier = Modifier.weight(1f).padding(horizontal = 16.dp), color = ThemeColors.getBackgroundColor(), fontSize = 15.sp)
            Icon(chevronRightIcon(), null, Modifier.size(16.dp), tint = ThemeColors.getTextColor())
        }
    }

    /** A section title with its description under it. */
    @Composable
    @JvmStatic
    fun sectionHeader(title: String, subtitle: String? = null) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp)) {
            Text(title, color = ThemeColors.getBackgroundColor(), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            if (!subtitle.isNullOrEmpty()) {
                Spacer(Modifier.height(4.dp))
                Text(subtitle, color = ThemeColors.getTextColor(), fontSize = 13.sp, lineHeight = 18.sp)
            }
        }
    }

    /** A tappable card with a message. */
    @Composable
    @JvmStatic
    fun actionCard(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
        Box(cardModifier(modifier.fillMaxWidth().clickable(onClick = onClick))) {
            Text(text, color = ThemeColors.getBackgroundColor(), fontSize = 14.sp)
        }
    }

    /** An outlined text field; error replaces the supporting line and marks the field. */
    @Composable
    @JvmStatic
    fun textInputField(
        value: String,
        onValueChange: (String) -> Unit,
        modifier: Modifier = Modifier,
        label: String? = null,
        placeholder: String? = null,
        error: String? = null,
        singleLine: Boolean = true,
        keyboardType: KeyboardType = KeyboardType.Text,
    ) {
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier.fillMaxWidth(),
            label = label?.let { { Text(it) } },
            placeholder = placeholder?.let { { Text(it) } },
            supportingText = error?.let { { Text(it) } },
            isError = error != null,
            singleLine = singleLine,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            shape = RoundedCornerShape(14.dp),
        )
    }

    @Composable
    @JvmStatic
    fun settingsSlider(
        value: Float,
        onValueChange: (Float) -> Unit,
        colors: SliderColors? = null,
        enabled: Boolean = true,
        onValueChangeFinished: (() -> Unit)? = null,
        valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
        steps: Int = 0,
    ) {
        Slider(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            valueRange = valueRange,
            steps = steps,
            onValueChangeFinished = onValueChangeFinished,
            colors = colors ?: SliderDefaults.colors(thumbColor = ThemeColors.blueColor, activeTrackColor = ThemeColors.blueColor),
        )
    }

    /** A settings page: the top bar with the title and back, then the scrolling content. */
    @Composable
    @JvmStatic
    fun settingsScaffold(
        title: String,
        onBack: () -> Unit,
        contentPadding: PaddingValues = PaddingValues(16.dp),
        content: @Composable ColumnScope.() -> Unit,
    ) {
        Column(Modifier.fillMaxSize().background(ThemeColors.getPrimaryColor())) {
            TopBar(title, onBack)
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(contentPadding),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                content = content,
            )
        }
    }

    @JvmStatic
    fun powerIcon(): ImageVector = Icons.Rounded.PowerSettingsNew

    @JvmStatic
    fun languageIcon(): ImageVector = Icons.Rounded.Language

    @JvmStatic
    fun chevronRightIcon(): ImageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight

    @JvmStatic
    fun refreshIcon(): ImageVector = Icons.Rounded.Refresh

    /** Bytes as UTF-8 text; malformed or unmappable input throws instead of being replaced. */
    @JvmStatic
    fun decodeUtf8Strict(bytes: ByteArray): String =
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()

    /**
     * JSON text as plain values: objects become Maps, arrays Lists, JSON null null; anything after
     * the value, or text that is not JSON, throws.
     */
    @JvmStatic
    fun readLanguages(text: String): Any? {
        val tokener = JSONTokener(text)
        val value = tokener.nextValue()
        if (tokener.more() && tokener.nextClean() != 0.toChar()) throw tokener.syntaxError("trailing data")
        return plain(value)
    }

    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.opt(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.opt(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}

// The same kit under the top-level names the Kotlin screens import from this package.

@Composable
fun translateText(key: String): String = SettingsComposables.translateText(key)

@Composable
fun stringResource(key: String): String = SettingsComposables.translateText(key)

@Composable
fun localized(key: String): String = SettingsComposables.localized(key)

@Composable
fun localized(ru: String, en: String): String = SettingsComposables.localized(ru, en)

@Composable
fun localizedText(ru: String, en: String): String = SettingsComposables.localizedText(ru, en)

@Composable
fun subtitleText(text: String, modifier: Modifier = Modifier, fontSize: Int = 14, color: Color = ThemeColors.getTextColor()) =
    SettingsComposables.subtitleText(text, modifier, fontSize, color)

@Composable
fun switchPreference(
    title: String,
    subtitle: String?,
    checked: Boolean,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onCheckedChange: (Boolean) -> Unit,
) = SettingsComposables.switchPreference(title, subtitle, checked, enabled, modifier, onCheckedChange)

@Composable
fun settingsRow(label: String, value: String) = SettingsComposables.settingsRow(label, value)

@Composable
fun chipButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, icon: ImageVector? = null) =
    SettingsComposables.chipButton(text, onClick, modifier, enabled, icon)

@Composable
fun menuItem(title: String, onClick: () -> Unit, modifier: Modifier? = null, enabled: Boolean = true, color: Color = Color.Unspecified, icon: ImageVector? = null) =
    SettingsComposables.menuItem(title, onClick, modifier, enabled, color, icon)

@Composable
fun separator(modifier: Modifier? = null) = SettingsComposables.separator(modifier)

@Composable
fun insetContainer(modifier: Modifier? = null, content: @Composable ColumnScope.() -> Unit) =
    SettingsComposables.insetContainer(modifier, content)

@Composable
fun settingsScaffold(
    title: String,
    onBack: () -> Unit,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    content: @Composable ColumnScope.() -> Unit,
) = SettingsComposables.settingsScaffold(title, onBack, contentPadding, content)

fun getRefreshIcon(): ImageVector = SettingsComposables.refreshIcon()

/** The padding a settings section keeps: the section card, 16dp inside unless given. */
fun Modifier.sectionPadding(padding: Dp = 16.dp): Modifier = SettingsComposables.sectionModifier(this, padding)
