package xray.tun;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The start request handed to the xray services in the V2RAY_CONFIG extra: the core JSON, the
 * session name, the packages and subnets kept out of the tunnel, and the server's address, which
 * ControllerOperation compares to merge identical requests.
 */
public final class V2rayConfig implements Serializable {
    public String configJson;
    public boolean valid;
    public String sessionName;
    public ArrayList<String> excludedPackages;
    public ArrayList<String> bypassSubnets;
    public int count;
    public String tag;
    public String path;
    public String security;
    public String id;
    public String host;
    public String port;
}
