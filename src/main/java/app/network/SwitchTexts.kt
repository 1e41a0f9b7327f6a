/*
 * Holds the prompt strings for network switching, keyed by network kind.
 * NetworkSwitchPlan.formatText fills in their @name and @old placeholders, and toString lists
 * every field.
 */
package app.network


/**
 * 提示文案：
 *  - [switched]：键 = 目标网别，值中的 @name 在使用时被替换为目标小分组名。
 *  - [ask]：同样按目标网别取，值中的 @old（旧小分组）与 @name（新小分组）在使用时被替换。
 *  - [askAction]、[askLater]：Ask 模式的操作文案。
 *  - [title]：标题。
 */
data class SwitchTexts(
    val title: String,
    val switched: Map<NetworkType, String>,
    val ask: Map<NetworkType, String>,
    val askAction: String,
    val askLater: String,
) {
    override fun toString(): String =
        "Texts(title=$title, switched=$switched, ask=$ask, askAction=$askAction, askLater=$askLater)"
}
