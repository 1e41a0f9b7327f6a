package box;

import io.nekohasekai.libbox.BoxService;

/** Whether a sing-box service is still the live core. */
public final class BoxServices {
    private BoxServices() {}

    public static boolean isActive(BoxService service) {
        return service != null && vpn.control.VpnStateController.boxService == service;
    }
}
