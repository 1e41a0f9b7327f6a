/*
 * Static helpers that each forward to a single platform call. They set the metered flag on a VPN
 * builder, set inset categories on a WindowInsets builder, create insets and WindowInsets
 * builders, and create image readers with a fixed format and usage. No platform version checks are
 * made here, so each call relies on the running platform providing that API.
 */
package app.vpn;

import android.graphics.Insets;
import android.media.ImageReader;
import android.net.VpnService;
import android.view.WindowInsets;

// Thin wrappers around newer platform APIs.
public abstract class VpnCompat {

    public static void setMetered(VpnService.Builder builder, boolean isMetered) {
        builder.setMetered(isMetered);
    }

    public static void applySystemWindowInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemWindowInsets(insets);
    }

    public static void applyStableInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setStableInsets(insets);
    }

    public static void applyTappableElementInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setTappableElementInsets(insets);
    }

    public static void applySystemGestureInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemGestureInsets(insets);
    }

    public static void applyMandatoryGestureInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setMandatorySystemGestureInsets(insets);
    }

    // Insets with only a bottom inset.
    public static Insets bottomInsets(int bottom) {
        return Insets.of(0, 0, 0, bottom);
    }

    // 34 = ImageFormat.PRIVATE, 256 = HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE
    public static ImageReader newImageReader(int width, int height) {
        // The fourth argument is maxImages, so this reader can hold up to 7 acquired images at
        // once.
        return ImageReader.newInstance(width, height, 34, 7, 256L);
    }

    // Same as newImageReader, but with at most 4 images.
    public static ImageReader newImageReaderFourImages(int width, int height) {
        return ImageReader.newInstance(width, height, 34, 4, 256L);
    }

    public static WindowInsets.Builder newInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static WindowInsets.Builder newInsetsBuilderFrom(WindowInsets insets) {
        // The builder starts from the given insets' values, so the apply helpers above change only
        // the categories they set.
        return new WindowInsets.Builder(insets);
    }

    public static void noOp() {}

}
