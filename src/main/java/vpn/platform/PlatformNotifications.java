/*
 * Static helpers around Android notification channel, color space and app widget APIs, so that
 * channel ids and channel settings are fixed in one place. The channel factories only build
 * NotificationChannel objects. A channel takes effect only once it is passed to
 * NotificationManager.createNotificationChannel. Channels that are already registered can then be
 * looked up by id.
 */
package vpn.platform;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.graphics.ColorSpace;

import java.util.List;

public abstract class PlatformNotifications {
   public static NotificationChannel createFallbackChannel(String name) {
      // Uses the same id that getFallbackChannel looks up, so the two strings must stay identical.
      return new NotificationChannel("fcm_fallback_notification_channel", name, 3);
   }

   public static void setLockscreenPrivate(NotificationChannel channel) {
      channel.setLockscreenVisibility(0);
   }

   public static NotificationChannel getFallbackChannel(NotificationManager manager) {
      // Returns null when no channel with this id has been registered.
      return manager.getNotificationChannel("fcm_fallback_notification_channel");
   }

   public static NotificationChannel createServiceChannel(String name) {
      // Uses an id separate from the fallback channel, so the two channels are configured and
      // shown independently.
      return new NotificationChannel("A_DODO_APP_SERVICE_CH_ID", name, 3);
   }

   public static ColorSpace getSrgbColorSpace() {
      return ColorSpace.get(ColorSpace.Named.SRGB);
   }

   public static List getInstalledWidgetProviders(AppWidgetManager manager, String pkg) {
      // A null profile limits the query to the calling user's profile.
      return manager.getInstalledProvidersForPackage(pkg, null);
   }

   public static void setChannelLightColor(NotificationChannel channel) {
      channel.setLightColor(-12303292);
   }

   public static void requestPinWidget(AppWidgetManager manager, ComponentName component) {
      manager.requestPinAppWidget(component, null, null);
   }
}
