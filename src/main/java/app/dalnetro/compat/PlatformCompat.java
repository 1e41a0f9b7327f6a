/*
 * Static wrappers over single platform calls for text run cursors, edge-effect render nodes, VPN
 * metering and status bar contrast.
 */
package app.dalnetro.compat;

import android.graphics.RenderNode;
import android.net.VpnService;
import android.text.TextPaint;
import android.view.Window;

public abstract class PlatformCompat {
    public static int nextTextRunCursor(TextPaint textPaint, CharSequence text, int start, int positionOffset) {
        // The context runs from 0 to start, left to right, and option 0 is Paint.CURSOR_AFTER, so
        // the position after positionOffset is returned.
        return textPaint.getTextRunCursor(text, 0, start, false, positionOffset, 0);
    }

    public static RenderNode createEdgeEffectNode() {
        return new RenderNode("AndroidEdgeEffectOverscrollEffect");
    }

    public static void setNodePosition(RenderNode renderNode, int i, int i2) {
        // Places the node at the origin with width i and height i2.
        renderNode.setPosition(0, 0, i, i2);
    }

    public static void setUnmetered(VpnService.Builder builder) {
        builder.setMetered(false);
    }

    public static void disableStatusBarContrast(Window window) {
        window.setStatusBarContrastEnforced(false);
    }

    public static int prevTextRunCursor(TextPaint textPaint, CharSequence text, int start, int positionOffset) {
        // Uses the same context, but option 2 is Paint.CURSOR_BEFORE, so the position before
        // positionOffset is returned.
        return textPaint.getTextRunCursor(text, 0, start, false, positionOffset, 2);
    }
}
