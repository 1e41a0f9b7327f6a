/*
 * Holds two static e_2 wrappers, around SettingsSection2.lambda0 and lambda1, each built once with
 * false and its own fixed int.
 */
package app.dodo.dalnetro.settings;

public abstract class SettingsDialogLambdaHolder {
    public static final androidx.compose.runtime.internal.e_2 dialogLambda = new androidx.compose.runtime.internal.e_2(
        SettingsSection2.lambda0, false, -342408320
    );

    public static final androidx.compose.runtime.internal.e_2 dialogLambdaAlt = new androidx.compose.runtime.internal.e_2(
        SettingsSection2.lambda1, false, 2043873602
    );
}
