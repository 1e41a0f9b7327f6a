/*
 * Draws one of several small settings icons in Compose, with the iconType fixed at construction
 * choosing which static invoke method f runs. Each method may return early based on the changed
 * bits and the composer's state. Otherwise it gets a vector image, either built once from
 * hard-coded path data and cached in a static field of a geo helper class or fetched from a helper
 * method, and passes it with a theme color to S_2.b. invoke_0 alone calls Q1_2.b instead. The
 * holder classes in this package wrap the shared instances declared here.
 */
package app.dodo.dalnetro.settings;

import androidx.compose.material3.Q1_2;

import java.util.ArrayList;

public final class SettingsIconContent implements c3.e_2 {
    /**
     * Selects the branch in f. It is final, so an instance always draws the same icon. Codes 0 to
     * 6 have their own methods and every other value falls to invoke_7.
     */
    public final int iconType;
    /**
     * Shared instances for codes 0 to 7; the holder classes in this package wrap bannerContent
     * through sixthIconContent.
     */
    public static final SettingsIconContent bannerContent = new SettingsIconContent(0);
    public static final SettingsIconContent firstIconContent = new SettingsIconContent(1);
    public static final SettingsIconContent secondIconContent = new SettingsIconContent(2);
    public static final SettingsIconContent thirdIconContent = new SettingsIconContent(3);
    public static final SettingsIconContent fourthIconContent = new SettingsIconContent(4);
    public static final SettingsIconContent fifthIconContent = new SettingsIconContent(5);
    public static final SettingsIconContent sixthIconContent = new SettingsIconContent(6);
    /**
     * Code 7 reaches invoke_7 only through the default branch of f, the same as any out-of-range
     * code.
     */
    public static final SettingsIconContent defaultIconContent = new SettingsIconContent(7);

    /**
     * There is no range check: a code such as -1 or 12 is stored as given and later drawn by
     * invoke_7.
     */
    public SettingsIconContent(int iconType) {
        this.iconType = iconType;
    }

    // Each type draws its own icon; every variant skips when the composer reports no changes.
    @Override
    public final java.lang.Object f(java.lang.Object composer, java.lang.Object changed) {
        // Casts composer to androidx.compose.runtime.m_2 and changed to Number before delegating,
        // so a changed value that is not a Number throws ClassCastException. For example, iconType
        // 3 runs invoke_3, which draws the image from UiUtils.contentCopyIcon() in the text color.
        switch (iconType) {
            case 0: return invoke_0((androidx.compose.runtime.m_2) composer, (Number) changed);
            case 1: return invoke_1((androidx.compose.runtime.m_2) composer, (Number) changed);
            case 2: return invoke_2((androidx.compose.runtime.m_2) composer, (Number) changed);
            case 3: return invoke_3((androidx.compose.runtime.m_2) composer, (Number) changed);
            case 4: return invoke_4((androidx.compose.runtime.m_2) composer, (Number) changed);
            case 5: return invoke_5((androidx.compose.runtime.m_2) composer, (Number) changed);
            case 6: return invoke_6((androidx.compose.runtime.m_2) composer, (Number) changed);
            default: return invoke_7((androidx.compose.runtime.m_2) composer, (Number) changed);
        }
    }

    static R2.p_2 invoke_7(androidx.compose.runtime.m_2 composer, Number changed) {
        // Keeps the low two bits of changed and goes further only when they equal 2 (binary 10). A
        // changed of 6 gives 6 & 3 = 2 and reaches the composer check, while 3 or 7 gives 3 and
        // always draws. Every invoke method in this class opens with the same test.
        if ((changed.intValue() & 3) == 2) {
            androidx.compose.runtime.t composerImpl = (androidx.compose.runtime.t) composer;
            // Only in that case, and only if composerImpl.B() returns true, does it call R() and
            // return before building or drawing anything. The cast to androidx.compose.runtime.t
            // assumes the composer passed in is that type.
            if (composerImpl.B()) {
                composerImpl.R();
                return R2.p_2.a;
            }
        }

        // The built image lives in a static field of AppUiHelpers, so the path data below runs
        // only while that field is null. After the first build every call reuses the stored image,
        // and anything that sets the field back to null forces a rebuild.
        androidx.compose.ui.graphics.vector.f_2 icon = app.dodo.dalnetro.geo.AppUiHelpers.cachedIcon5;
        if (icon == null) {
            // Unlike the other images built in this class, this builder gets true as its second
            // argument; the name string is passed as given.
            androidx.compose.ui.graphics.vector.e_2 builder = new androidx.compose.ui.graphics.vector.e_2("AutoMirrored.Rounded.Rule", true);
            int i = androidx.compose.ui.graphics.vector.E_2.a;
            androidx.compose.ui.graphics.W_2 fill = new androidx.compose.ui.graphics.W_2(androidx.compose.ui.graphics.t.b);
            // The calls on pathBuilder accumulate in order into its list f, so their sequence is
            // exactly what the builder later receives.
            i2.c_2 pathBuilder = new i2.c_2(29);
            pathBuilder.y(15.83f, 10.29f);
            pathBuilder.t(-2.12f, -2.12f);
            pathBuilder.g(-0.39f, -0.39f, -0.39f, -1.02f, 0.0f, -1.41f);
            pathBuilder.t(0.0f, 0.0f);
            pathBuilder.g(0.39f, -0.39f, 1.02f, -0.39f, 1.41f, 0.0f);
            pathBuilder.t(1.41f, 1.41f);
            pathBuilder.t(3.54f, -3.54f);
            pathBuilder.g(0.39f, -0.39f, 1.02f, -0.39f, 1.41f, 0.0f);
            pathBuilder.t(0.0f, 0.0f);
            pathBuilder.g(0.39f, 0.39f, 0.39f, 1.02f, 0.0f, 1.41f);
            pathBuilder.t(-4.24f, 4.24f);
            pathBuilder.e(16.85f, 10.68f, 16.22f, 10.68f, 15.83f, 10.29f);
            pathBuilder.d();
            pathBuilder.y(10.0f, 7.0f);
            pathBuilder.p(3.0f);
            pathBuilder.e(2.45f, 7.0f, 2.0f, 7.45f, 2.0f, 8.0f);
            pathBuilder.J(0.0f);
            pathBuilder.g(0.0f, 0.55f, 0.45f, 1.0f, 1.0f, 1.0f);
            pathBuilder.q(7.0f);
            pathBuilder.g(0.55f, 0.0f, 1.0f, -0.45f, 1.0f, -1.0f);
            pathBuilder.J(0.0f);
            pathBuilder.e(11.0f, 7.45f, 10.55f, 7.0f, 10.0f, 7.0f);
            // Here pathBuilder is passed to androidx.compose.runtime.u.k with four coordinates
            // instead of receiving a call, and the recorded sequence continues after that helper
            // returns.
            androidx.compose.runtime.u.k(pathBuilder, 20.29f, 12.71f, 20.29f, 12.71f);
            pathBuilder.g(-0.39f, -0.39f, -1.02f, -0.39f, -1.41f, 0.0f);
            pathBuilder.s(17.0f, 14.59f);
            pathBuilder.t(-1.88f, -1.88f);
            pathBuilder.g(-0.39f, -0.39f, -1.02f, -0.39f, -1.41f, 0.0f);
            pathBuilder.t(0.0f, 0.0f);
            pathBuilder.g(-0.39f, 0.39f, -0.39f, 1.02f, 0.0f, 1.41f);
            pathBuilder.s(15.59f, 16.0f);
            pathBuilder.t(-1.88f, 1.88f);
            pathBuilder.g(-0.39f, 0.39f, -0.39f, 1.02f, 0.0f, 1.41f);
            pathBuilder.t(0.0f, 0.0f);
            pathBuilder.g(0.39f, 0.39f, 1.02f, 0.39f, 1.41f, 0.0f);
            pathBuilder.s(17.0f, 17.41f);
            pathBuilder.t(1.88f, 1.88f);
            pathBuilder.g(0.39f, 0.39f, 1.02f, 0.39f, 1.41f, 0.0f);
            pathBuilder.t(0.0f, 0.0f);
            pathBuilder.g(0.39f, -0.39f, 0.39f, -1.02f, 0.0f, -1.41f);
            pathBuilder.s(18.41f, 16.0f);
            pathBuilder.t(1.88f, -1.88f);
            pathBuilder.e(20.68f, 13.73f, 20.68f, 13.1f, 20.29f, 12.71f);
            pathBuilder.d();
            pathBuilder.y(10.0f, 15.0f);
            pathBuilder.p(3.0f);
            pathBuilder.g(-0.55f, 0.0f, -1.0f, 0.45f, -1.0f, 1.0f);
            pathBuilder.J(0.0f);
            pathBuilder.g(0.0f, 0.55f, 0.45f, 1.0f, 1.0f, 1.0f);
            pathBuilder.q(7.0f);
            pathBuilder.g(0.55f, 0.0f, 1.0f, -0.45f, 1.0f, -1.0f);
            pathBuilder.J(0.0f);
            pathBuilder.e(11.0f, 15.45f, 10.55f, 15.0f, 10.0f, 15.0f);
            pathBuilder.d();
            // The accumulated list is cast to ArrayList and added with the int 0 and the fill made
            // from androidx.compose.ui.graphics.t.b; b() then yields the finished image.
            androidx.compose.ui.graphics.vector.e_2.a(builder, (ArrayList) pathBuilder.f, 0, fill);
            icon = builder.b();
            // The image is stored only after b() returns, so an exception during building leaves
            // the cache null and the next call tries again.
            app.dodo.dalnetro.geo.AppUiHelpers.cachedIcon5 = icon;
        }

        // The color is read on every call while the shape stays cached, so a change in ThemeColors
        // shows on the next drawing without rebuilding the image.
        long color = app.dodo.dalnetro.ui.ThemeColors.getBackgroundColor();
        // Passes the image, null, a modifier from H0_2.i with 20, the color, the composer and the
        // ints 432 and 0. invoke_6 and invoke_5 instead pass null for the modifier, with 48 and 4.
        androidx.compose.material3.S_2.b(icon, null,
            androidx.compose.foundation.layout.H0_2.i(androidx.compose.ui.q.a, 20), color, composer, 432, 0);
        return R2.p_2.a;
    }

    static R2.p_2 invoke_6(androidx.compose.runtime.m_2 composer, Number changed) {
        if ((changed.intValue() & 3) == 2) {
            androidx.compose.runtime.t composerImpl = (androidx.compose.runtime.t) composer;
            if (composerImpl.B()) {
                composerImpl.R();
                return R2.p_2.a;
            }
        }

        // Cached in GeoUtils.cachedIcon04 rather than AppUiHelpers, with the same build-once
        // pattern as invoke_7.
        androidx.compose.ui.graphics.vector.f_2 icon = app.dodo.dalnetro.geo.GeoUtils.cachedIcon04;
        if (icon == null) {
            androidx.compose.ui.graphics.vector.e_2 builder = new androidx.compose.ui.graphics.vector.e_2("Filled.ChevronRight", false);
            int i = androidx.compose.ui.graphics.vector.E_2.a;
            androidx.compose.ui.graphics.W_2 fill = new androidx.compose.ui.graphics.W_2(androidx.compose.ui.graphics.t.b);
            // This path is a hand-filled list of seven entries built from n_2, m_2 and s objects
            // and ending with j_2.b, rather than pathBuilder calls; the capacity 32 only presizes
            // the list.
            ArrayList nodes = new ArrayList<>(32);
            nodes.add(new androidx.compose.ui.graphics.vector.n_2(10.0f, 6.0f));
            nodes.add(new androidx.compose.ui.graphics.vector.m_2(8.59f, 7.41f));
            nodes.add(new androidx.compose.ui.graphics.vector.m_2(13.17f, 12.0f));
            nodes.add(new androidx.compose.ui.graphics.vector.s(-4.58f, 4.59f));
            nodes.add(new androidx.compose.ui.graphics.vector.m_2(10.0f, 18.0f));
            nodes.add(new androidx.compose.ui.graphics.vector.s(6.0f, -6.0f));
            nodes.add(androidx.compose.ui.graphics.vector.j_2.b);
            androidx.compose.ui.graphics.vector.e_2.a(builder, nodes, 0, fill);
            icon = builder.b();
            app.dodo.dalnetro.geo.GeoUtils.cachedIcon04 = icon;
        }

        // No modifier is built here, so this call passes null in that slot and uses 48 and 4 where
        // the modified calls use 432 and 0.
        androidx.compose.material3.S_2.b(icon, null, null, app.dodo.dalnetro.ui.ThemeColors.getBackgroundColor(), composer, 48, 4);
        return R2.p_2.a;
    }

    static R2.p_2 invoke_5(androidx.compose.runtime.m_2 composer, Number changed) {
        if ((changed.intValue() & 3) == 2) {
            androidx.compose.runtime.t composerImpl = (androidx.compose.runtime.t) composer;
            if (composerImpl.B()) {
                composerImpl.R();
                return R2.p_2.a;
            }
        }

        // A third cache location, UiUtils.vectorCacheI; the path data below runs only while it is
        // null.
        androidx.compose.ui.graphics.vector.f_2 icon = app.dodo.dalnetro.geo.UiUtils.vectorCacheI;
        if (icon == null) {
            androidx.compose.ui.graphics.vector.e_2 builder = new androidx.compose.ui.graphics.vector.e_2("Outlined.BugReport", false);
            int i = androidx.compose.ui.graphics.vector.E_2.a;
            androidx.compose.ui.graphics.W_2 fill = new androidx.compose.ui.graphics.W_2(androidx.compose.ui.graphics.t.b);
            // Follows the same path-builder route as invoke_7, with four groups of calls, each
            // ended by d().
            i2.c_2 pathBuilder = new i2.c_2(29);
            pathBuilder.y(20.0f, 8.0f);
            pathBuilder.q(-2.81f);
            pathBuilder.g(-0.45f, -0.78f, -1.07f, -1.45f, -1.82f, -1.96f);
            pathBuilder.s(17.0f, 4.41f);
            pathBuilder.s(15.59f, 3.0f);
            pathBuilder.t(-2.17f, 2.17f);
            pathBuilder.e(12.96f, 5.06f, 12.49f, 5.0f, 12.0f, 5.0f);
            pathBuilder.D(-0.96f, 0.06f, -1.41f, 0.17f);
            pathBuilder.s(8.41f, 3.0f);
            pathBuilder.s(7.0f, 4.41f);
            pathBuilder.t(1.62f, 1.63f);
            pathBuilder.e(7.88f, 6.55f, 7.26f, 7.22f, 6.81f, 8.0f);
            pathBuilder.s(4.0f, 8.0f);
            pathBuilder.J(2.0f);
            pathBuilder.q(2.09f);
            pathBuilder.g(-0.05f, 0.33f, -0.09f, 0.66f, -0.09f, 1.0f);
            pathBuilder.J(1.0f);
            pathBuilder.s(4.0f, 12.0f);
            pathBuilder.J(2.0f);
            pathBuilder.q(2.0f);
            pathBuilder.J(1.0f);
            pathBuilder.g(0.0f, 0.34f, 0.04f, 0.67f, 0.09f, 1.0f);
            pathBuilder.s(4.0f, 16.0f);
            pathBuilder.J(2.0f);
            pathBuilder.q(2.81f);
            pathBuilder.g(1.04f, 1.79f, 2.97f, 3.0f, 5.19f, 3.0f);
            pathBuilder.D(4.15f, -1.21f, 5.19f, -3.0f);
            pathBuilder.s(20.0f, 18.0f);
            pathBuilder.J(-2.0f);
            pathBuilder.q(-2.09f);
            pathBuilder.g(0.05f, -0.33f, 0.09f, -0.66f, 0.09f, -1.0f);
            pathBuilder.J(-1.0f);
            pathBuilder.q(2.0f);
            pathBuilder.J(-2.0f);
            pathBuilder.q(-2.0f);
            pathBuilder.J(-1.0f);
            pathBuilder.g(0.0f, -0.34f, -0.04f, -0.67f, -0.09f, -1.0f);
            pathBuilder.s(20.0f, 10.0f);
            pathBuilder.s(20.0f, 8.0f);
            pathBuilder.d();
            pathBuilder.y(16.0f, 12.0f);
            pathBuilder.J(3.0f);
            pathBuilder.g(0.0f, 0.22f, -0.03f, 0.47f, -0.07f, 0.7f);
            pathBuilder.t(-0.1f, 0.65f);
            pathBuilder.t(-0.37f, 0.65f);
            pathBuilder.g(-0.72f, 1.24f, -2.04f, 2.0f, -3.46f, 2.0f);
            pathBuilder.D(-2.74f, -0.77f, -3.46f, -2.0f);
            pathBuilder.t(-0.37f, -0.64f);
            pathBuilder.t(-0.1f, -0.65f);
            pathBuilder.e(8.03f, 15.48f, 8.0f, 15.23f, 8.0f, 15.0f);
            pathBuilder.J(-4.0f);
            pathBuilder.g(0.0f, -0.23f, 0.03f, -0.48f, 0.07f, -0.7f);
            pathBuilder.t(0.1f, -0.65f);
            pathBuilder.t(0.37f, -0.65f);
            pathBuilder.g(0.3f, -0.52f, 0.72f, -0.97f, 1.21f, -1.31f);
            pathBuilder.t(0.57f, -0.39f);
            pathBuilder.t(0.74f, -0.18f);
            pathBuilder.g(0.31f, -0.08f, 0.63f, -0.12f, 0.94f, -0.12f);
            pathBuilder.g(0.32f, 0.0f, 0.63f, 0.04f, 0.95f, 0.12f);
            pathBuilder.t(0.68f, 0.16f);
            pathBuilder.t(0.61f, 0.42f);
            pathBuilder.g(0.5f, 0.34f, 0.91f, 0.78f, 1.21f, 1.31f);
            pathBuilder.t(0.38f, 0.65f);
            pathBuilder.t(0.1f, 0.65f);
            pathBuilder.g(0.04f, 0.22f, 0.07f, 0.47f, 0.07f, 0.69f);
            pathBuilder.J(1.0f);
            pathBuilder.d();
            pathBuilder.y(10.0f, 14.0f);
            pathBuilder.q(4.0f);
            pathBuilder.J(2.0f);
            pathBuilder.q(-4.0f);
            pathBuilder.d();
            pathBuilder.y(10.0f, 10.0f);
            pathBuilder.q(4.0f);
            pathBuilder.J(2.0f);
            pathBuilder.q(-4.0f);
            pathBuilder.d();
            androidx.compose.ui.graphics.vector.e_2.a(builder, (ArrayList) pathBuilder.f, 0, fill);
            icon = builder.b();
            app.dodo.dalnetro.geo.UiUtils.vectorCacheI = icon;
        }

        androidx.compose.material3.S_2.b(icon, null, null, app.dodo.dalnetro.ui.ThemeColors.getBackgroundColor(), composer, 48, 4);
        return R2.p_2.a;
    }

    static R2.p_2 invoke_4(androidx.compose.runtime.m_2 composer, Number changed) {
        if ((changed.intValue() & 3) == 2) {
            androidx.compose.runtime.t composerImpl = (androidx.compose.runtime.t) composer;
            if (composerImpl.B()) {
                composerImpl.R();
                return R2.p_2.a;
            }
        }

        // Gets the image from GeoUtils.checkIcon() without reading any cache field here, so any
        // caching depends on that method.
        androidx.compose.ui.graphics.vector.f_2 icon = app.dodo.dalnetro.geo.GeoUtils.checkIcon();
        long color = app.dodo.dalnetro.ui.ThemeColors.getBackgroundColor();
        // Same call shape as invoke_7, but with 18 passed to H0_2.i.
        androidx.compose.material3.S_2.b(icon, null,
            androidx.compose.foundation.layout.H0_2.i(androidx.compose.ui.q.a, 18), color, composer, 432, 0);
        return R2.p_2.a;
    }

    static R2.p_2 invoke_3(androidx.compose.runtime.m_2 composer, Number changed) {
        if ((changed.intValue() & 3) == 2) {
            androidx.compose.runtime.t composerImpl = (androidx.compose.runtime.t) composer;
            if (composerImpl.B()) {
                composerImpl.R();
                return R2.p_2.a;
            }
        }

        androidx.compose.ui.graphics.vector.f_2 icon = app.dodo.dalnetro.geo.UiUtils.contentCopyIcon();
        // The only variant that draws in ThemeColors.getTextColor(); all the others use the
        // background color.
        long color = app.dodo.dalnetro.ui.ThemeColors.getTextColor();
        androidx.compose.material3.S_2.b(icon, null,
            androidx.compose.foundation.layout.H0_2.i(androidx.compose.ui.q.a, 20), color, composer, 432, 0);
        return R2.p_2.a;
    }

    static R2.p_2 invoke_2(androidx.compose.runtime.m_2 composer, Number changed) {
        if ((changed.intValue() & 3) == 2) {
            androidx.compose.runtime.t composerImpl = (androidx.compose.runtime.t) composer;
            if (composerImpl.B()) {
                composerImpl.R();
                return R2.p_2.a;
            }
        }

        // The image comes from v.c_2.k(). invoke_1 is identical except that it calls v.c_2.j(),
        // and both pass 22 to H0_2.i.
        androidx.compose.ui.graphics.vector.f_2 icon = v.c_2.k();
        long color = app.dodo.dalnetro.ui.ThemeColors.getBackgroundColor();
        androidx.compose.material3.S_2.b(icon, null,
            androidx.compose.foundation.layout.H0_2.i(androidx.compose.ui.q.a, 22), color, composer, 432, 0);
        return R2.p_2.a;
    }

    static R2.p_2 invoke_1(androidx.compose.runtime.m_2 composer, Number changed) {
        if ((changed.intValue() & 3) == 2) {
            androidx.compose.runtime.t composerImpl = (androidx.compose.runtime.t) composer;
            if (composerImpl.B()) {
                composerImpl.R();
                return R2.p_2.a;
            }
        }

        androidx.compose.ui.graphics.vector.f_2 icon = v.c_2.j();
        long color = app.dodo.dalnetro.ui.ThemeColors.getBackgroundColor();
        androidx.compose.material3.S_2.b(icon, null,
            androidx.compose.foundation.layout.H0_2.i(androidx.compose.ui.q.a, 22), color, composer, 432, 0);
        return R2.p_2.a;
    }

    static R2.p_2 invoke_0(androidx.compose.runtime.m_2 composer, Number changed) {
        if ((changed.intValue() & 3) == 2) {
            androidx.compose.runtime.t composerImpl = (androidx.compose.runtime.t) composer;
            if (composerImpl.B()) {
                composerImpl.R();
                return R2.p_2.a;
            }
        }

        // invoke_0 draws no vector image: it builds a modifier from H0_2.i with 16 and passes it,
        // with the background color, to Q1_2.b.
        androidx.compose.ui.t paddingModifier = androidx.compose.foundation.layout.H0_2.i(androidx.compose.ui.q.a, 16);
        // The literal ints 2, 0, 390 and 24 and the 0L are passed through unchanged; the modifier
        // is the last argument, after the composer.
        Q1_2.b(2, 0, 390, 24, app.dodo.dalnetro.ui.ThemeColors.getBackgroundColor(), 0L, composer, paddingModifier);
        return R2.p_2.a;
    }
}
