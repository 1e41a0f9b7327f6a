/*
 * Draws a button label as text in the given color at size 14, dimmed when enabled is false.
 */
package app.dodo.dalnetro.ui

import androidx.compose.material3.a3_2

class ButtonTextContent(
    @JvmField val contentColor: Long,
    @JvmField val text: String,
    @JvmField val enabled: Boolean,
) : c3.f_2 {

    /**
     * o1 is the composer and o2 the changed mask. When the bits under 0x11 equal 16 and B()
     * returns true, R() is called instead of drawing; either way the same unit value is returned.
     */
    override fun c(o: Any?, o1: Any?, o2: Any?): Any? {
        val composer = o1 as androidx.compose.runtime.m_2
        val changed = (o2 as Number).toInt()
        if ((changed and 0x11) == 16 && (composer as androidx.compose.runtime.t).B()) {
            composer.R()
        } else {
            // Disabled buttons draw their text at reduced alpha
            val color = if (!this.enabled) androidx.compose.ui.graphics.t.b(0.38f, this.contentColor) else this.contentColor
            // Only the color depends on enabled; the size 14 and weight v_2.k stay fixed.
            a3_2.b(
                this.text,
                null,
                color,
                e3.a_2.D(14),
                null,
                androidx.compose.ui.text.font.v_2.k,
                null,
                0L,
                null, null, 0L, 0,
                false,
                0,
                0,
                null,
                null,
                composer,
                199680,
                0,
                131026
            )
        }
        return R2.p_2.a
    }
}
