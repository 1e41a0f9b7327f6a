/*
 * Clock supplier that runs one address probe through the service's lazily created XrayProbe when
 * get() is called. It passes the probe's timeoutMillis, the stored int, the probe's expired()
 * check and a LambdaDispatch over probe and service, with no batch mode. All of these inputs are
 * fixed when the supplier is built.
 */
package ping2;

import app.dodo.dalnetro.ping.AndroidPingProbeService;

import functions.Clock;
import actions.LambdaDispatch;
import actions.ReceiverAction;

import java.util.List;

import org.json.JSONObject;

public final class ProbeSupplier implements Clock {
    public final AndroidPingProbeService service;
    public final JSONObject json;
    public final List probes;
    public final String name;
    public final PingProbe probe;
    public final int timeout;

    public ProbeSupplier(AndroidPingProbeService androidPingProbeService, JSONObject jSONObject, List list, String str, PingProbe pingProbe, int i) {
        this.service = androidPingProbeService;
        this.json = jSONObject;
        this.probes = list;
        this.name = str;
        this.probe = pingProbe;
        this.timeout = i;
    }

    @Override
    public final Object get() {
        AndroidPingProbeService service = this.service;
        XrayProbe selector = (XrayProbe) service.lazyNetworkSelector.getValue();
        PingProbe probe = this.probe;
        int timeoutMillis = probe.timeoutMillis;
        ReceiverAction expired = new ReceiverAction(0, probe, PingProbe.class, "expired", "expired()Z", 0, 12);
        LambdaDispatch dispatch = new LambdaDispatch(2, probe, service);
        // Compared with ConfigLoader's mode 0, this call passes a dispatch callback instead of a
        // batch mode, and 64 instead of 128 as the last argument.
        return XrayProbe.probeAddresses(selector, this.json, this.probes, this.name, timeoutMillis, this.timeout, expired, null, dispatch, 64);
    }
}
