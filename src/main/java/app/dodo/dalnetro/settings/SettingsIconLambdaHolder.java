/*
 * Exposes bannerContent, code 0, wrapped once in a static e_2 with false and a fixed int.
 */
package app.dodo.dalnetro.settings;

public abstract class SettingsIconLambdaHolder {
    public static final androidx.compose.runtime.internal.e_2 iconLambda = new androidx.compose.runtime.internal.e_2(
        SettingsIconContent.bannerContent, false, -184166588
    );
}
