/*
 * Holds three identifying strings taken from the parameters androidId, manufacturer and model,
 * stored in that order as first, second and third. Both constructors store the arguments
 * unchanged, so the fields always match what the caller supplied.
 */
package app.subscription;

import android.os.Build;

public final class DeviceId {
    public final String first;
    public final String second;
    public final String third;

    public DeviceId(String androidId, String manufacturer, String model, boolean redactValue) {
        this.first = androidId;
        this.second = manufacturer;
        this.third = model;
    }

    public DeviceId(String androidId, String manufacturer, String model) {
        // The Build values are read, but the given arguments are stored.
        String buildManufacturer = Build.MANUFACTURER;
        String buildModel = Build.MODEL;
        this.first = androidId;
        this.second = manufacturer;
        this.third = model;
    }
}
