/*
 * Closes a menu and reports the chosen add-server method: invoke sets the shared menuExpanded
 * state to false, passes method to onSelect, and returns Unit.
 */
package app.dodo.dalnetro.home;

import java.time.format.DateTimeFormatter;

public final class DismissMenuAction implements functions.Clock {
    public final int classId;
    public final AddServerMethod method;
    public final androidx.compose.runtime.n0_2 menuExpanded;
    public final functions.Function1 onSelect;

    public DismissMenuAction(functions.Function1 function1, AddServerMethod addServerMethod, androidx.compose.runtime.n0_2 menuExpanded, int i) {
        this.classId = i;
        this.onSelect = function1;
        this.method = addServerMethod;
        this.menuExpanded = menuExpanded;
    }

    @Override
    public final Object invoke() {
        LocaleTable.Unit unit = LocaleTable.Unit.INSTANCE;
        androidx.compose.runtime.n0_2 expanded = this.menuExpanded;
        AddServerMethod addServerMethod = this.method;
        functions.Function1 function1 = this.onSelect;
        // Both branches behave the same apart from the field they read; classId 0 and any other
        // value close the menu before the callback runs.
        switch (this.classId) {
            case 0:
                // Only reads the field; the value is not used
                DateTimeFormatter dateTimeFormatter = HomeCards.dateFormat;
                // Setting the state first means the menu is already marked collapsed when onSelect
                // runs, even if the callback throws.
                expanded.setValue(Boolean.FALSE);
                function1.invoke(addServerMethod);
                return unit;
            default:
                // Only reads the field; the value is not used
                androidx.compose.runtime.w1_2 menuBar = app.dodo.dalnetro.ui.NavBarKt.LocalisedMenuBar;
                expanded.setValue(Boolean.FALSE);
                function1.invoke(addServerMethod);
                return unit;
        }
    }
}
