/*
 * Closes a menu and reports the chosen add-server method: invoke sets the shared menuExpanded
 * state to false, passes method to onSelect, and returns Unit.
 */
package app.dodo.dalnetro.home;


public final class DismissMenuAction implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public final int classId;
    public final AddServerMethod method;
    public final androidx.compose.runtime.MutableState menuExpanded;
    public final kotlin.jvm.functions.Function1 onSelect;

    public DismissMenuAction(kotlin.jvm.functions.Function1 function1, AddServerMethod addServerMethod, androidx.compose.runtime.MutableState menuExpanded, int i) {
        this.classId = i;
        this.onSelect = function1;
        this.method = addServerMethod;
        this.menuExpanded = menuExpanded;
    }

    @Override
    public final kotlin.Unit invoke() {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        androidx.compose.runtime.MutableState expanded = this.menuExpanded;
        AddServerMethod addServerMethod = this.method;
        kotlin.jvm.functions.Function1 function1 = this.onSelect;
        // Both branches behave the same apart from the field they read; classId 0 and any other
        // value close the menu before the callback runs.
        switch (this.classId) {
            case 0:
                // (It read HomeCards.dateFormat here and did not use the value; HomeCards is in no file.)
                // Setting the state first means the menu is already marked collapsed when onSelect
                // runs, even if the callback throws.
                expanded.setValue(Boolean.FALSE);
                function1.invoke(addServerMethod);
                return unit;
            default:
                // (It read NavBarKt.LocalisedMenuBar here and did not use the value; NavBarKt is left out.)
                expanded.setValue(Boolean.FALSE);
                function1.invoke(addServerMethod);
                return unit;
        }
    }
}
