/*
 * Exposes firstIconContent, code 1, wrapped once in a static e_2 with false and a fixed int.
 */
package app.dodo.dalnetro.settings;

public abstract class SettingsIconLambdaHolderG {
    public static final androidx.compose.runtime.internal.e_2 iconLambdaG = new androidx.compose.runtime.internal.e_2(
        SettingsIconContent.firstIconContent, false, 121900192
    );
}
