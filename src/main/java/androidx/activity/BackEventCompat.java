/*
 * Snapshot of a platform BackEvent. The constructor copies touch position, progress and swipe edge
 * through CompatApi, so the object holds plain values after the event is gone. toString prints
 * them in BackEventCompat{...} form.
 */
package androidx.activity;

import android.window.BackEvent;

import app.common.Utils;

public final class BackEventCompat {
    public final int swipeEdge;
    public final float progress;
    public final float touchX;
    public final float touchY;

    public BackEventCompat(BackEvent backEvent) {
        this.touchX = CompatApi.touchX(backEvent);
        this.touchY = CompatApi.touchY(backEvent);
        this.progress = CompatApi.progress(backEvent);
        this.swipeEdge = CompatApi.swipeEdge(backEvent);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("BackEventCompat{touchX=");
        sb.append(this.touchX);
        sb.append(", touchY=");
        sb.append(this.touchY);
        sb.append(", progress=");
        sb.append(this.progress);
        sb.append(", swipeEdge=");
        // Utils.appendIntChar receives the builder, the edge and the closing brace, and its result
        // is the returned text.
        return Utils.appendIntChar(sb, this.swipeEdge, '}');
    }
}
