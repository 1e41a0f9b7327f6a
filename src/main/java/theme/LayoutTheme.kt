/*
 * The theme of the server-driven home layout as the root's top bar reads it: the layout colours
 * ("#rrggbb" accent, its dark variant) and whether the layout shows a servers tab.
 */
package theme

class LayoutTheme(val colors: Colors) {
    class Colors(val color: String, val darkColor: String?, val serversTab: Boolean)
}
