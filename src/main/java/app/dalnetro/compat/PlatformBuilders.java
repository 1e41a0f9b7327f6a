/*
 * Static helpers that construct or configure platform objects for text layout, editor bounds, IP
 * prefixes and VPN routes. Each one forwards straight to a single platform constructor or method.
 */
package app.dalnetro.compat;

import android.content.Intent;
import android.graphics.text.LineBreakConfig;
import android.net.IpPrefix;
import android.net.VpnService;
import android.os.ResultReceiver;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.inputmethod.EditorBoundsInfo;

import java.net.InetAddress;

public abstract class PlatformBuilders {
    public static LineBreakConfig.Builder newLineBreakConfigBuilder() {
        return new LineBreakConfig.Builder();
    }

    public static IpPrefix newIpPrefix(InetAddress inetAddress, int i) {
        return new IpPrefix(inetAddress, i);
    }

    public static BoringLayout.Metrics createBoringMetrics(CharSequence charSequence, TextPaint textPaint, TextDirectionHeuristic textDirectionHeuristic) {
        // Returns null when the text cannot be laid out as a boring single line. Fallback line
        // spacing is on, and no existing metrics object is reused.
        return BoringLayout.isBoring(charSequence, textPaint, textDirectionHeuristic, true, null);
    }

    public static BoringLayout createBoringLayout(CharSequence charSequence, TextPaint textPaint, int i, Layout.Alignment alignment, BoringLayout.Metrics metrics, boolean z, TextUtils.TruncateAt truncateAt, int i2) {
        // Uses a spacing multiplier of 1.0 and extra spacing of 0, with i as the outer width, i2
        // as the ellipsized width and fallback line spacing enabled.
        return new BoringLayout(charSequence, textPaint, i, alignment, 1.0f, 0.0f, metrics, z, truncateAt, i2, true);
    }

    public static EditorBoundsInfo.Builder newEditorBoundsInfoBuilder() {
        return new EditorBoundsInfo.Builder();
    }

    public static Object getResultReceiver(Intent intent) {
        // Reads the receiver through the typed extra lookup, which yields null when the extra is
        // missing.
        return intent.getParcelableExtra("OPERATION_RESULT_RECEIVER", ResultReceiver.class);
    }

    public static void excludeRoute(VpnService.Builder builder, IpPrefix ipPrefix) {
        builder.excludeRoute(ipPrefix);
    }

    public static void setLineBreakConfig(StaticLayout.Builder builder, LineBreakConfig lineBreakConfig) {
        builder.setLineBreakConfig(lineBreakConfig);
    }
}
