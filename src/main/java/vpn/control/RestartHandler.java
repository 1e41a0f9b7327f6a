package vpn.control;

import android.content.Context;

import java.util.Set;

/**
 * Restart without a named backend: the active backends are stopped, then the first of them is
 * started again for the same generation.
 */
public final class RestartHandler implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public final Context context;
    public final Set<String> before;
    public final long generation;
    public final SurfaceActionCallback deliver;

    public RestartHandler(Context context, Set<String> before, long generation, SurfaceActionCallback deliver) {
        this.context = context;
        this.before = before;
        this.generation = generation;
        this.deliver = deliver;
    }

    @Override
    public kotlin.Unit invoke() {
        String backend = before.iterator().next();
        VpnToggle.stopBackends(context, before, stopped -> {
            if (Boolean.TRUE.equals(stopped)) {
                VpnToggle.startConnect(context, backend, generation, deliver);
            } else {
                deliver.onResult(Boolean.FALSE);
            }
        });
        return kotlin.Unit.INSTANCE;
    }
}
