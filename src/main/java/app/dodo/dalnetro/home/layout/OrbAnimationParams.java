/*
 * Turns orb settings into scale, alpha and size targets. Every result comes only from isDanger,
 * isHighlighted, size.animation, size.style and weights.weight. isHighlighted wins over danger in
 * targetAlpha and targetSize, and both of those vary with progress only when hasGlowEffect and
 * isDanger both hold, through glowIntensity. The methods only read final fields, so they can be
 * called in any order and as often as needed.
 */
package app.dodo.dalnetro.home.layout;

import app.layout.ConnectAnimation;
import app.layout.ConnectOptions;
import app.layout.ConnectStyle;

public final class OrbAnimationParams {
    public final HomeThemeStyle fontSize;
    public final ConnectOptions size;
    public final String style;
    public final long durationMillis;
    public final long delayMillis;
    public final long startDelay;
    public final boolean isEnabled;
    public final boolean isHighlighted;
    public final boolean isVisible;
    public final boolean isDanger;
    public final WeightedGroup weights;
    public final boolean isLoading;

    public OrbAnimationParams(HomeThemeStyle fontSize2, ConnectOptions size2, String style2, long durationMillis2, long delayMillis2, long startDelay2, boolean isEnabled2, boolean isHighlighted2, boolean isVisible2, boolean isDanger2, WeightedGroup weights2, boolean isLoading2) {
        this.fontSize = fontSize2;
        this.size = size2;
        this.style = style2;
        this.durationMillis = durationMillis2;
        this.delayMillis = delayMillis2;
        this.startDelay = startDelay2;
        this.isEnabled = isEnabled2;
        this.isHighlighted = isHighlighted2;
        this.isVisible = isVisible2;
        this.isDanger = isDanger2;
        this.weights = weights2;
        this.isLoading = isLoading2;
    }

    /**
     * Shrinks only for a dangerous BREATHE animation: weight 0.5 gives 1 - 0.07 = 0.93, and weight
     * 1 gives 0.86.
     */
    public final float breatheScale() {
        if (!this.isDanger || this.size.animation != ConnectAnimation.BREATHE) {
            return 1.0f;
        }
        return 1.0f - (this.weights.weight * 0.14f);
    }

    public final float targetAlpha() {
        if (this.isHighlighted) {
            return 0.55f;
        }
        // Reached only when not highlighted; intensity 1 gives 0.9, and intensity 0 gives the
        // plain 0.35.
        if (hasGlowEffect() && this.isDanger) {
            return (glowIntensity() * 0.55f) + 0.35f;
        }
        return 0.35f;
    }

    public final float targetSize() {
        if (this.isHighlighted) {
            return 18.0f;
        }
        // Spans 10 to 26 for intensity 0 to 1, so intensity 0.5 gives 18, the same as the
        // highlighted size.
        if (hasGlowEffect() && this.isDanger) {
            return (glowIntensity() * 16.0f) + 10.0f;
        }
        return 10.0f;
    }

    public final boolean hasGlowEffect() {
        ConnectAnimation connectAnimation = this.size.animation;
        if (connectAnimation == ConnectAnimation.GLOW) {
            return true;
        }
        // GLOW always counts; RIPPLE, ROTATE, HALO and ORBIT count only when size.style is not
        // ROUND, and every other animation never glows.
        if (this.size.style != ConnectStyle.ROUND && kotlin.collections.SetsKt.setOf(new ConnectAnimation[]{ConnectAnimation.RIPPLE, ConnectAnimation.ROTATE, ConnectAnimation.HALO, ConnectAnimation.ORBIT}).contains(connectAnimation)) {
            return true;
        }
        return false;
    }

    /**
     * At weight 0.25, GLOW returns 0.25 and other animations return 1 - |0.5 - 1| = 0.5; weight
     * 0.5 peaks at 1, and weights 0 and 1 give 0. A weight outside 0 to 1 turns the triangle
     * negative, e.g. 1.5 gives -1.
     */
    public final float glowIntensity() {
        ConnectAnimation connectAnimation = this.size.animation;
        float f = this.weights.weight;
        // Glow follows the progress directly; other styles use a triangle wave over it.
        return connectAnimation == ConnectAnimation.GLOW ? f : 1.0f - Math.abs((f * 2.0f) - 1.0f);
    }

    /**
     * At weight 1 a dangerous PULSE grows to 1.04, JELLY grows to 1.05 and BREATHE shrinks to
     * 0.97; any other animation, or no danger, stays at 1.
     */
    public final float likeScale() {
        if (!this.isDanger) {
            return 1.0f;
        }
        ConnectAnimation connectAnimation = this.size.animation;
        if (connectAnimation == ConnectAnimation.PULSE) {
            return 1.0f + (this.weights.weight * 0.04f);
        }
        if (connectAnimation == ConnectAnimation.JELLY) {
            return 1.0f + (this.weights.weight * 0.05f);
        }
        if (connectAnimation == ConnectAnimation.BREATHE) {
            return 1.0f - (this.weights.weight * 0.03f);
        }
        return 1.0f;
    }

    /**
     * Matches likeScale except for JELLY, which shrinks by the same 0.05 step instead of growing,
     * giving 0.95 at weight 1.
     */
    public final float getFlipCardA11y() {
        if (!this.isDanger) {
            return 1.0f;
        }
        ConnectAnimation connectAnimation = this.size.animation;
        if (connectAnimation == ConnectAnimation.PULSE) {
            return 1.0f + (this.weights.weight * 0.04f);
        }
        if (connectAnimation == ConnectAnimation.JELLY) {
            return 1.0f - (this.weights.weight * 0.05f);
        }
        if (connectAnimation == ConnectAnimation.BREATHE) {
            return 1.0f - (this.weights.weight * 0.03f);
        }
        return 1.0f;
    }
}
