/*
 * Callbacks for asking that a socket descriptor be protected and for exposing the hosting Android
 * Service.
 */
package dev.cydenor.flutter_v2ray_client.v2ray.interfaces;

import android.app.Service;

public interface V2rayServicesListener {
  boolean onProtect(int socket);

  Service getService();
}
