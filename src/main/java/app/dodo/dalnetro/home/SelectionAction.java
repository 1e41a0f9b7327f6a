/*
 * Calls a one-argument callback with a fixed value picked by classId, so one class serves many
 * click handlers. classId 0 to 4 send AddServerMethod values, 5 to 8 ServerAction values, 9 and 10
 * a Boolean, and 11 onward SettingsSection values. It always returns Unit.
 */
package app.dodo.dalnetro.home;

import app.dodo.dalnetro.settings.SettingsSection;

public final class SelectionAction implements kotlin.jvm.functions.Function0 {
    // Selects which value is passed to onSelect
    public final int classId;
    public final kotlin.jvm.functions.Function1 onSelect;

    /**
     * The caller must pair classId with a callback that accepts the value that classId sends.
     * Nothing here checks the type, so a mismatch can only fail inside the callback.
     */
    public SelectionAction(int i, kotlin.jvm.functions.Function1 function1) {
        this.classId = i;
        this.onSelect = function1;
    }

    @Override
    public final Object invoke() {
        switch (this.classId) {
            case 0:
                this.onSelect.invoke(AddServerMethod.QR);
                break;
            case 1:
                this.onSelect.invoke(AddServerMethod.MANUAL);
                break;
            case 2:
                this.onSelect.invoke(AddServerMethod.CLIPBOARD);
                break;
            // Cases 3 and 4 repeat the values of cases 0 and 2, QR and CLIPBOARD, so different ids
            // can trigger the same method.
            case 3:
                this.onSelect.invoke(AddServerMethod.QR);
                break;
            case 4:
                this.onSelect.invoke(AddServerMethod.CLIPBOARD);
                break;
            case 5:
                this.onSelect.invoke(ServerAction.PIN);
                break;
            case 6:
                this.onSelect.invoke(ServerAction.SETTINGS);
                break;
            case 7:
                this.onSelect.invoke(ServerAction.SHARE_QR);
                break;
            case 8:
                this.onSelect.invoke(ServerAction.DELETE);
                break;
            // Cases 9 and 10 pass boxed Boolean.TRUE and Boolean.FALSE rather than enum values.
            case 9:
                this.onSelect.invoke(Boolean.TRUE);
                break;
            case 10:
                this.onSelect.invoke(Boolean.FALSE);
                break;
            case 11:
                this.onSelect.invoke(SettingsSection.LOGS);
                break;
            case 12:
                this.onSelect.invoke(SettingsSection.PING);
                break;
            case 13:
                this.onSelect.invoke(SettingsSection.NETWORK);
                break;
            case 14:
                this.onSelect.invoke(SettingsSection.KILL_SWITCH);
                break;
            case 15:
                this.onSelect.invoke(SettingsSection.SYSTEM_PERMISSION);
                break;
            case 16:
                this.onSelect.invoke(SettingsSection.LAN_SHARING);
                break;
            case 17:
                this.onSelect.invoke(SettingsSection.GEODATA);
                break;
            case 18:
                this.onSelect.invoke(SettingsSection.ABOUT);
                break;
            case 19:
                this.onSelect.invoke(SettingsSection.PRIVACY);
                break;
            case 20:
                this.onSelect.invoke(SettingsSection.COMMUNITY);
                break;
            case 21:
                this.onSelect.invoke(SettingsSection.ADVANCED);
                break;
            case 22:
                this.onSelect.invoke(SettingsSection.CONNECTION_CHECK);
                break;
            case 23:
                this.onSelect.invoke(SettingsSection.SPLIT_TUNNEL);
                break;
            case 24:
                this.onSelect.invoke(SettingsSection.LANGUAGE);
                break;
            // Any classId above 24 or below 0 sends SettingsSection.FAQ, so an unknown id still
            // delivers a value instead of failing.
            default:
                this.onSelect.invoke(SettingsSection.FAQ);
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
