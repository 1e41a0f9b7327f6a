/*
 * Supplies one of three lazily built values, chosen by kind. Kind 0 builds data-collection
 * settings for a ContextProvider. It reads a stored flag from device-protected shared preferences,
 * or else from the app's manifest meta-data. Kind 1 submits an announcement task for a registry
 * entry to that registry's executor and returns what submit returns. Kind 2 creates DataStoreKeys
 * from a context and a string. payload and context are Object fields cast per kind, so the values
 * given must match the chosen kind.
 */
package delegates;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BaseBundle;

import a2.Supplier;

public final class ComponentProvider implements Supplier {
    public final int kind;
    public final Object context;
    public final Object payload;

    /**
     * General constructor: payload and context must have the types that the chosen kind casts them
     * to in get.
     */
    public ComponentProvider(int kind, Object payload, Object context) {
        this.kind = kind;
        this.payload = payload;
        this.context = context;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                ContextProvider contextProvider = (ContextProvider) this.payload;
                Context context = (Context) this.context;
                String persistenceKey = contextProvider.getPersistenceKey();
                X1.EventPublisher publisher = (X1.EventPublisher) contextProvider.componentRuntime.get(X1.EventPublisher.class);
                f2.DataCollectionSettings settings = new f2.DataCollectionSettings();
                // Reads from device-protected storage, so the flag is available before the user
                // first unlocks the device.
                Context storageContext = context.createDeviceProtectedStorageContext();
                // The preference file name ends with the provider's persistence key, so each
                // provider keeps its own flag.
                SharedPreferences sharedPreferences = storageContext.getSharedPreferences("com.google.firebase.common.prefs:" + persistenceKey, 0);
                boolean hasStoredValue = sharedPreferences.contains("firebase_data_collection_default_enabled");
                // Stays true when neither the preferences nor the meta-data hold the key.
                boolean enabled = true;
                if (hasStoredValue) {
                    enabled = sharedPreferences.getBoolean("firebase_data_collection_default_enabled", true);
                } else {
                    // Fall back to the manifest meta-data default.
                    try {
                        PackageManager packageManager = storageContext.getPackageManager();
                        if (packageManager != null) {
                            // Flag 128 is PackageManager.GET_META_DATA, which requests that
                            // metaData be filled in.
                            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(storageContext.getPackageName(), 128);
                            if (applicationInfo != null) {
                                BaseBundle metaData = applicationInfo.metaData;
                                if (metaData != null && metaData.containsKey("firebase_data_collection_default_enabled")) {
                                    enabled = applicationInfo.metaData.getBoolean("firebase_data_collection_default_enabled");
                                }
                            }
                        }
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                }
                settings.dataCollectionEnabled = enabled;
                return settings;
            case 1:
                P1.Entry entry = (P1.Entry) this.payload;
                P1.Registry registry = (P1.Registry) this.context;
                return registry.executor.submit(new D3.Announcement(registry, entry));
            default:
                Context context2 = (Context) this.context;
                String str = (String) this.payload;
                return new Y1.DataStoreKeys(context2, str);
        }
    }

    /**
     * Kind 2 constructor: the string becomes the payload passed to DataStoreKeys.
     */
    public ComponentProvider(Context context, String payload) {
        this.kind = 2;
        this.context = context;
        this.payload = payload;
    }
}
