/*
 * Exposes fifthIconContent and sixthIconContent, codes 5 and 6, each wrapped once in a static e_2
 * with false and its own fixed int.
 */
package app.dodo.dalnetro.settings;

public abstract class SettingsIconLambdaHolderKL {
    public static final androidx.compose.runtime.internal.e_2 iconLambdaK = new androidx.compose.runtime.internal.e_2(
        SettingsIconContent.fifthIconContent, false, 401524310
    );

    public static final androidx.compose.runtime.internal.e_2 iconLambdaL = new androidx.compose.runtime.internal.e_2(
        SettingsIconContent.sixthIconContent, false, 642693540
    );
}
