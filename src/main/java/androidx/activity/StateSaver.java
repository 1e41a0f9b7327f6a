/*
 * Saved-state provider that builds a Bundle from one of three owners, chosen by kind. Kind 0 saves
 * the activity result registry of a MainActivity. Kind 1 flattens a SaveableStateRegistry's saved
 * values into parcelable lists. Any other kind delegates to SavedStateHandle.
 */
package androidx.activity;

import android.os.Bundle;

import androidx.compose.runtime.saveable.SaveableStateRegistry;

import app.dodo.dalnetro.MainActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import result.ResultRegistry;
import state.StateProvider;

public final class StateSaver implements StateProvider {
    public final int kind;
    public final Object owner;

    public StateSaver(int event, Object owner) {
        this.kind = event;
        this.owner = owner;
    }

    @Override
    public final Bundle saveState() {
        switch (this.kind) {
            case 0:
                ComponentActivity activity = (MainActivity) this.owner;
                Bundle bundle = new Bundle();
                ResultRegistry registry = activity.resultRegistry;
                LinkedHashMap keyToRc = registry.keyToRc;
                // Codes and keys are written as two lists from the same LinkedHashMap, whose
                // values and keys iterate in the same insertion order, so entry i of one pairs
                // with entry i of the other.
                bundle.putIntegerArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_RCS", new ArrayList<>(keyToRc.values()));
                bundle.putStringArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_KEYS", new ArrayList<>(keyToRc.keySet()));
                bundle.putStringArrayList("KEY_COMPONENT_ACTIVITY_LAUNCHED_KEYS", new ArrayList<>(registry.launchedKeys));
                // pendingResults is copied into a new Bundle, so later additions to the registry's
                // bundle do not appear in the saved one.
                bundle.putBundle("KEY_COMPONENT_ACTIVITY_PENDING_RESULT", new Bundle(registry.pendingResults));
                return bundle;
            case 1:
                SaveableStateRegistry saveableRegistry = (SaveableStateRegistry) this.owner;
                Map saved = saveableRegistry.performSave();
                Bundle bundle2 = new Bundle();
                for (Object item : saved.entrySet()) {
                    Map.Entry entry = (Map.Entry) item;
                    List list = (List) entry.getValue();
                    // putParcelableArrayList needs an ArrayList, so other lists are copied into
                    // one while existing ArrayLists are stored as they are. The elements must be
                    // Parcelable for the bundle to be written.
                    bundle2.putParcelableArrayList((String) entry.getKey(), list instanceof ArrayList ? (ArrayList) list : new ArrayList(list));
                }
                return bundle2;
            default:
                return androidx.lifecycle.SavedStateHandle.saveState((androidx.lifecycle.SavedStateHandle) this.owner);
        }
    }
}
