/*
 * Keeps the seven values for HomeLayoutKt.OrbDetail plus upload. On each call of f it forwards
 * them in field order, followed by obj cast to androidx.compose.runtime.m_2 and
 * androidx.compose.runtime.b_2.z of upload with bit 0 forced on; obj2 is not read.
 */
package app.dodo.dalnetro.home.layout;

import app.dodo.dalnetro.home.ConnectionState;
import app.layout.ConnectOptions;

public final class OrbDetailComposable implements c3.e_2 {
    public final ConnectOptions size;
    public final HomeThemeStyle fontSize;
    public final ConnectionState colors;
    public final String title;
    public final String subtitle;
    public final String style;
    public final c3.a_2 content;
    public final int upload;

    public OrbDetailComposable(ConnectOptions size2, HomeThemeStyle fontSize2, ConnectionState colors2, String title2, String subtitle2, String style2, c3.a_2 content2, int upload2) {
        this.size = size2;
        this.fontSize = fontSize2;
        this.colors = colors2;
        this.title = title2;
        this.subtitle = subtitle2;
        this.style = style2;
        this.content = content2;
        this.upload = upload2;
    }

    @Override
    public final Object f(Object obj, Object obj2) {
        // Because bit 0 is set, even an upload of 0 reaches b_2.z as 1.
        HomeLayoutKt.OrbDetail(this.size, this.fontSize, this.colors, this.title, this.subtitle, this.style, this.content, (androidx.compose.runtime.m_2) obj, androidx.compose.runtime.b_2.z(this.upload | 1));
        return R2.p_2.a;
    }
}
