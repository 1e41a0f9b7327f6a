/*
 * Renders one text for a given message by dispatching on kind to one of nineteen fixed branches or
 * a fallback. Each branch calls a3_2.b or another composable with its own argument set. Most
 * branches show message directly. Kinds 2, 3, 12, 13, 14, 17 and 18 first pass message, with a key
 * or literal text, to a lookup in another object and show what comes back. All branches share the
 * same skip test on extra, and kind 16 builds a new kind-15 instance as its inner content.
 */
package actions

import androidx.compose.material3.a3_2
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.settings.KillSwitchStrings
import app.dodo.dalnetro.settings.PrivacyPolicy
import app.dodo.dalnetro.ui.AppTheme
import app.dodo.dalnetro.ui.LocalizedStrings
import app.dodo.dalnetro.ui.ThemeColors
import app.diagnostics.DiagnosticStrings
import app.layout.BrandingStrings
import app.layout.ConsentTexts
import shapes.AppShapes
import strings.StringTools
import e3.AppUtils

// Composable content that renders one of several texts; kind selects which one.
class MessageComposable(val message: String, val kind: Int) : (androidx.compose.runtime.Composer, Int) -> Unit {
    /**
     * Without a kind this constructor picks 17, so MessageComposable(s) shows
     * ConsentTexts.deleteDataDetails.textFor(s) rather than s itself.
     */
    constructor(message: String) : this(message, 17)

    /**
     * Only the two lowest bits of extra are inspected, and composer is forwarded unchanged to
     * whichever call a branch makes.
     */
    override fun invoke(composer: androidx.compose.runtime.Composer, extra: Int) {
        // Any kind outside 0–18, negatives included, falls to the last branch. That branch matches
        // kinds 5 and 9 except that its packIntToLong argument is 16 instead of 14.
        when (kind) {
            // Every branch uses this test: it renders unless the low two bits of extra equal 2 and
            // the composer reports skipping. For example, extra 2 with skipping true goes to
            // skipToGroupEnd, while extra 0 or 1 always renders. A new kind needs the same test
            // and else arm.
            0 -> if ((extra and 3) != 2 || !composer.skipping) {
                val shape = AppShapes.labelShape
                // The last integer starts from 131070 and drops 2^i for each position i given a
                // non-placeholder value, with message at position 0. Here positions 1, 2, 3, 5 and
                // 13 give 131070 − (2+4+8+32+8192) = 122832. The first integer packs three bits
                // per position at shift 3·i, so 199680 = 6<<9 + 6<<15 marks positions 3 and 5. The
                // second does the same from position 10, so 3072 marks position 13. Each branch
                // follows this pattern, so edited arguments need matching numbers.
                a3_2.b(message,
                    androidx.compose.foundation.layout.c_2.y(
                        androidx.compose.foundation.s.i(
                            androidx.compose.foundation.s.g(
                                androidx.compose.ui.draw.h_2.b(androidx.compose.ui.q.a, shape),
                                HighlightColor(),
                                androidx.compose.ui.graphics.A_2.a
                            ),
                            0.8f,
                            BorderTint(),
                            shape
                        ),
                        12,
                        8
                    ),
                    ThemeColors.getBackgroundColor(),
                    AppUtils.packIntToLong(13),
                    null,
                    (androidx.compose.ui.text.font.v_2.k),
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    1,
                    0,
                    null,
                    null,
                    composer,
                    199680,
                    3072,
                    122832)
            } else {
                // skipToGroupEnd emits nothing new, leaving this group's earlier output in place.
                composer.skipToGroupEnd()
            }
            // Every argument after message is a null, zero or false placeholder and the mask is
            // 131070, so only message is marked as given.
            1 -> if ((extra and 3) != 2 || !composer.skipping) a3_2.b(
                message, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 0, 0, 131070
            )
            else {
                composer.skipToGroupEnd()
            }
            // Shows what KillSwitchStrings.translate returns for message and the fixed key;
            // message itself is never displayed here.
            2 -> if ((extra and 3) != 2 || !composer.skipping) a3_2.b(
                KillSwitchStrings.translate(message, "killSwitchLockdownDisconnected"),
                null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer,
                0,
                0,
                131070
            ) else {
                composer.skipToGroupEnd()
            }
            // The two literals carry the same consent wording in Russian and English. Which one
            // appears depends on DiagnosticStrings.pick and message, so a wording change to one
            // belongs in the other as well.
            3 -> if ((extra and 3) != 2 || !composer.skipping) a3_2.b(
                DiagnosticStrings.pick(
                    message,
                    "С вашего разрешения DoDo автоматически отправляет разработчику модель Android, версию системы и приложения, время, этап и безопасный код ошибки. Отчёты хранятся до 7 дней. Ключи и их адреса, пароли, содержимое трафика и живые логи не передаются. Это не изменяет соединение и не включает запись живых логов. Отправку можно отключить, а данные удалить здесь в любой момент.",
                    "With your permission, DoDo automatically sends the developer your Android model, system and app version, time, operation stage and a safe error code. Reports are retained for up to 7 days. Keys and their addresses, passwords, traffic content and live logs are not sent. This does not change the connection or enable live logging. You can stop reporting and delete its data here at any time."
                ),
                null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer,
                0,
                0,
                131070
            ) else {
                composer.skipToGroupEnd()
            }
            // Sets positions 3 and 5, giving 131070 − 8 − 32 = 131030. Color stays at the 0L
            // placeholder, unlike kinds 5, 9 and the fallback.
            4 -> if ((extra and 3) != 2 || !composer.skipping) a3_2.b(
                message,
                null,
                0L,
                AppUtils.packIntToLong(14),
                null,
                androidx.compose.ui.text.font.v_2.k,
                null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer,
                199680,
                0,
                131030
            ) else {
                composer.skipToGroupEnd()
            }
            // Same as kind 4 plus a background color at position 2, which removes 4 more from the
            // mask: 131030 − 4 = 131026.
            5 -> if ((extra and 3) != 2 || !composer.skipping) a3_2.b(
                message,
                null,
                ThemeColors.getBackgroundColor(),
                AppUtils.packIntToLong(14),
                null,
                androidx.compose.ui.text.font.v_2.k,
                null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer,
                199680,
                0,
                131026
            ) else {
                composer.skipToGroupEnd()
            }
            // Also fills position 10 with packIntToLong(16), so the mask drops 1024 to 130002. The
            // second integer becomes 6 for that position, and the font value is v_2.j rather than
            // v_2.k.
            6 -> if ((extra and 3) != 2 || !composer.skipping) a3_2.b(
                message,
                null,
                ThemeColors.getTextColor(),
                AppUtils.packIntToLong(12),
                null,
                androidx.compose.ui.text.font.v_2.j,
                null, 0L, null, null,
                AppUtils.packIntToLong(16),
                0, false, 0, 0, null, null,
                composer,
                199680,
                6,
                130002
            ) else {
                composer.skipToGroupEnd()
            }
            // Issues exactly the same call as kind 1; the two kinds differ only by number.
            7 -> if ((extra and 3) != 2 || !composer.skipping) a3_2.b(
                message, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 0, 0, 131070
            ) else {
                composer.skipToGroupEnd()
            }
            // Leaves position 5 null and sets position 6 to i_2.h instead, giving 131070 − 4 − 8 −
            // 64 = 130994. The first integer is 3072, marking position 3 alone.
            8 -> if ((extra and 3) != 2 || !composer.skipping) a3_2.b(
                message,
                null,
                ThemeColors.getBackgroundColor(),
                AppUtils.packIntToLong(12),
                null,
                null,
                androidx.compose.ui.text.font.i_2.h,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                3072,
                0,
                130994
            ) else {
                composer.skipToGroupEnd()
            }
            // Identical to kind 5, including the numbers 199680 and 131026.
            9 -> if ((extra and 3) != 2 || !composer.skipping) a3_2.b(
                message,
                null,
                ThemeColors.getBackgroundColor(),
                AppUtils.packIntToLong(14),
                null,
                androidx.compose.ui.text.font.v_2.k,
                null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer,
                199680,
                0,
                131026
            ) else {
                composer.skipToGroupEnd()
            }
            // Only position 6 is set, to AppTheme.fontFamily, so the mask is 131070 − 64 = 131006
            // and 1572864 = 6<<18 marks that position.
            10 -> if ((extra and 3) != 2 || !composer.skipping) a3_2.b(
                message,
                null,
                0L,
                0L,
                null,
                null,
                AppTheme.fontFamily,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                1572864,
                0,
                131006
            ) else {
                composer.skipToGroupEnd()
            }
            // Combines kind 10's font family with a text color and packIntToLong(14), so the first
            // integer is 1572864 + 3072 = 1575936.
            11 -> if ((extra and 3) != 2 || !composer.skipping) a3_2.b(
                message,
                null,
                ThemeColors.getTextColor(),
                AppUtils.packIntToLong(14),
                null,
                null,
                AppTheme.fontFamily,
                0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer,
                1575936,
                0,
                130994
            ) else {
                composer.skipToGroupEnd()
            }
            // Unlike the rest, this calls SettingsComposables.styledText with
            // PrivacyPolicy.policyFor(message), 14, a text color and 1.45f, and passes its own
            // trailing numbers 24624 and 484.
            12 -> if ((extra and 3) != 2 || !composer.skipping) SettingsComposables.styledText(
                PrivacyPolicy.policyFor(message),
                14,
                null,
                ThemeColors.getTextColor(),
                1.45f,
                null,
                null,
                0,
                null,
                composer,
                24624,
                484
            ) else {
                composer.skipToGroupEnd()
            }
            // Shows LocalizedStrings.translate for message and the fixed key instead of message.
            13 -> if ((extra and 3) != 2 || !composer.skipping) a3_2.b(
                LocalizedStrings.translate(message, "diagnosticLogsClearMessage"),
                null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer,
                0,
                0,
                131070
            ) else {
                composer.skipToGroupEnd()
            }
            // The translated prompt goes through StringTools.replaceAll with "iOS" and "Android"
            // on every render before it is displayed.
            14 -> if ((extra and 3) != 2 || !composer.skipping) a3_2.b(
                StringTools.replaceAll(
                    LocalizedStrings.translate(message, "providerAnalyticsPromptMessage"),
                    "iOS",
                    "Android"
                ),
                null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer,
                0,
                0,
                131070
            ) else {
                composer.skipToGroupEnd()
            }
            // Used directly and as the inner content of kind 16. It sets only color and position
            // 3, so the mask is 131070 − 4 − 8 = 131058.
            15 -> if ((extra and 3) != 2 || !composer.skipping) a3_2.b(
                message,
                null,
                ThemeColors.getTextColor(),
                AppUtils.packIntToLong(14),
                null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer,
                3072,
                0,
                131058
            ) else {
                composer.skipToGroupEnd()
            }
            // Builds a fresh MessageComposable(message, 15) on each run and hands it, with the
            // fixed key -1879875354 and composer, to k_2.d. The result becomes the second argument
            // of Z_2.c, so changing the inner kind changes what kind 16 shows.
            16 -> if ((extra and 3) != 2 || !composer.skipping) androidx.compose.foundation.text.selection.Z_2.c(
                null,
                androidx.compose.runtime.internal.k_2.d(-1879875354, MessageComposable(message, 15), composer),
                composer,
                48,
                1
            ) else {
                composer.skipToGroupEnd()
            }
            // This is the branch the one-argument constructor selects.
            17 -> if ((extra and 3) != 2 || !composer.skipping) a3_2.b(
                ConsentTexts.deleteDataDetails.textFor(message),
                null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 0, 0, 131070
            ) else {
                composer.skipToGroupEnd()
            }
            // Shows BrandingStrings.localize for message with the "choose" key.
            18 -> if ((extra and 3) != 2 || !composer.skipping) a3_2.b(
                BrandingStrings.localize(
                    message,
                    "choose"
                ),
                null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 0, 0, 131070
            ) else {
                composer.skipToGroupEnd()
            }
            else -> if ((extra and 3) != 2 || !composer.skipping) a3_2.b(
                message,
                null,
                ThemeColors.getBackgroundColor(),
                AppUtils.packIntToLong(16),
                null,
                androidx.compose.ui.text.font.v_2.k,
                null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer,
                199680,
                0,
                131026
            ) else {
                composer.skipToGroupEnd()
            }
        }
    }
}
