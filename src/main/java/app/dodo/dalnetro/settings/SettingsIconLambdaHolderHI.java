/*
 * Exposes secondIconContent and thirdIconContent, codes 2 and 3, each wrapped once in a static e_2
 * with false and its own fixed int.
 */
package app.dodo.dalnetro.settings;

public abstract class SettingsIconLambdaHolderHI {
    public static final androidx.compose.runtime.internal.e_2 iconLambdaHI = new androidx.compose.runtime.internal.e_2(
        SettingsIconContent.secondIconContent, false, 882795929
    );

    public static final androidx.compose.runtime.internal.e_2 iconLambdaHIAlt = new androidx.compose.runtime.internal.e_2(
        SettingsIconContent.thirdIconContent, false, -1111191275
    );
}
