package app.dodo.dalnetro.home.layout;

import java.util.List;

/** Fixed accent colors as hex strings. */
public abstract class LayoutColors {
    public static final List<String> CHART_COLORS = kotlin.collections.CollectionsKt.listOf(new String[]{
            "#f9b537", "#2c86cc", "#f75945", "#24865a",
            "#7965cf", "#2c86cc", "#f9b537", "#f75945"
    });
}
