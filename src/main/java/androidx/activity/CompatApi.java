/*
 * Static one-line forwarders to platform methods and constants from newer API levels, such as
 * BackEvent accessors, accessibility node queries, per-device fling limits and tile activity
 * launch. They add no logic of their own, so callers must check the SDK level before reaching
 * them.
 */
package androidx.activity;

import android.app.PendingIntent;
import android.graphics.Rect;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import android.window.BackEvent;

import app.dodo.dalnetro.qs.QuickVpnTileService;

public abstract class CompatApi {
    public static AccessibilityNodeInfo.AccessibilityAction scrollInDirectionAction() {
        return AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_IN_DIRECTION;
    }

    /**
     * i is the motion axis; the value comes from the tracker's most recent velocity computation.
     */
    public static float axisVelocity(VelocityTracker velocityTracker, int i) {
        return velocityTracker.getAxisVelocity(i);
    }

    /**
     * Fills the caller's rect in place with the node's bounds in window coordinates; nothing is
     * returned.
     */
    public static void getBoundsInWindow(AccessibilityNodeInfo accessibilityNodeInfo, Rect rect) {
        accessibilityNodeInfo.getBoundsInWindow(rect);
    }

    public static CharSequence getContainerTitle(AccessibilityNodeInfo accessibilityNodeInfo) {
        return accessibilityNodeInfo.getContainerTitle();
    }

    /**
     * The three ints pass through as the input device id, axis and motion source that the platform
     * method expects; the minimum variant takes the same triple.
     */
    public static int scaledMaximumFlingVelocity(ViewConfiguration viewConfiguration, int i, int i2, int i3) {
        return viewConfiguration.getScaledMaximumFlingVelocity(i, i2, i3);
    }

    public static int scaledMinimumFlingVelocity(ViewConfiguration viewConfiguration, int i, int i2, int i3) {
        return viewConfiguration.getScaledMinimumFlingVelocity(i, i2, i3);
    }

    public static boolean isAccessibilityDataSensitive(AccessibilityNodeInfo accessibilityNodeInfo) {
        return accessibilityNodeInfo.isAccessibilityDataSensitive();
    }

    public static float progress(BackEvent backEvent) {
        return backEvent.getProgress();
    }

    /**
     * Starts the activity behind the PendingIntent from the tile service and collapses the quick
     * settings panel.
     */
    public static void startActivityAndCollapse(QuickVpnTileService quickVpnTileService, PendingIntent pendingIntent) {
        quickVpnTileService.startActivityAndCollapse(pendingIntent);
    }

    public static int swipeEdge(BackEvent backEvent) {
        return backEvent.getSwipeEdge();
    }

    public static float touchX(BackEvent backEvent) {
        return backEvent.getTouchX();
    }

    public static float touchY(BackEvent backEvent) {
        return backEvent.getTouchY();
    }
}
