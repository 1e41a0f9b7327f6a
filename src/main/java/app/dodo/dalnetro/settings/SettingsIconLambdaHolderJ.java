/*
 * Exposes fourthIconContent, code 4, wrapped once in a static e_2 with false and a fixed int.
 */
package app.dodo.dalnetro.settings;

public abstract class SettingsIconLambdaHolderJ {
    public static final androidx.compose.runtime.internal.e_2 iconLambdaJ = new androidx.compose.runtime.internal.e_2(
        SettingsIconContent.fourthIconContent, false, -627210684
    );
}
