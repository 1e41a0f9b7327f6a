/*
 * Supplies the decoration content for a text field, given the inner field composable. It builds
 * optional label and supporting-text slots, a container from TextFieldContainer and 14dp padding
 * on every side. It then forwards these, together with value, enabled, singleLine,
 * interactionSource and colors, to defaults.b.
 */
package app.dodo.dalnetro.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.S2_2
import androidx.compose.material3.p1_2
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.k_2
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import shape.ContainerShape
import widgets.TextContent

class SettingsTextField(
    private val value: String,
    private val enabled: Boolean,
    private val interactionSource: androidx.compose.foundation.interaction.l_2,
    private val singleLine: Boolean,
    private val label: String?,
    private val supportingText: String?,
    private val colors: S2_2,
    private val innerContent: ContainerShape,
) : (Function2<Composer, Int, Unit>, Composer, Int) -> Unit {
    override fun invoke(
        inner: Function2<Composer, Int, Unit>,
        composer: Composer,
        changed: Int,
    ) {
        var i = changed
        // When the caller left the change bits for inner unset, they are computed here: 4 if inner
        // is a new instance, 2 if not.
        if ((i and 6) == 0) {
            i = i or if (composer.changedInstance(inner)) 4 else 2
        }
        // Skipping requires those bits to show inner unchanged (18 after masking with 19) and a
        // composer that allows it.
        if ((i and 19) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            val defaults = p1_2.a
            // Each optional slot sits in its own replace group, so switching a text between null
            // and non-null only changes that group's contents.
            composer.startReplaceGroup(-1366662514)
            val labelText = label
            val composableLambdaImpl = if (labelText == null) {
                null
            } else {
                k_2.d(735159655, TextContent(labelText, 10), composer)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1366659780)
            val str = supportingText
            val composableLambdaImpl2 = if (str != null) {
                k_2.d(-2096169624, TextContent(str, 11), composer)
            } else {
                null
            }
            composer.endReplaceGroup()
            val f = 14f
            val contentPadding = PaddingValues(f.dp, f.dp, f.dp, f.dp)
            val composableLambdaImpl3 = k_2.d(-315011832, TextFieldContainer(singleLine, interactionSource, colors, innerContent), composer)
            // The first packed flag shifts the change bits for inner three places, carrying them
            // to the slot of the second argument.
            defaults.b(
                value, inner, true, enabled, VisualTransformation.None, interactionSource, singleLine,
                composableLambdaImpl, composableLambdaImpl2, null, null, null, null, null, colors, contentPadding,
                composableLambdaImpl3, composer, (i shl 3 and 0x70) or 0x36180, 14352384, 15872,
            )
        }
    }
}
