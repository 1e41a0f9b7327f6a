/*
 * Bundles four background jobs into one Callable selected by kind: resolving a host on a given
 * Network, building a probe with a ProbeFactory, applying a string function that must return a
 * list, and delivering a messaging event intent to the app's own service. input and extra are
 * untyped and cast per branch, so a mismatched pair throws on call. The secondary constructor
 * fixes kind 2, taking the value as input and the function as extra.
 */
package ping2

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.Network
import android.util.Log
import g2.H_2
import g2.x_2
import java.util.ArrayDeque
import java.util.concurrent.Callable

internal class ProbeCallable(private val kind: Int, private val input: Any?, private val extra: Any?) : Callable<Any?> {

    constructor(function: (String) -> Any?, value: String) : this(2, value, function)

    override fun call(): Any? {
        when (kind) {
            0 -> {
                val host = input as String
                val network = extra as Network
                // getAllByName throws when the host cannot be resolved, and that exception leaves
                // call; null addresses are dropped from the list.
                return Pair(host, network.getAllByName(host).mapNotNull { it.hostAddress })
            }
            1 -> {
                val factory = input as ProbeFactory
                val target = extra as PingTarget
                return factory.createProbe(target)
            }
            2 -> {
                // A null or non-list result makes the cast throw instead of returning.
                @Suppress("UNCHECKED_CAST")
                val function = extra as (String) -> Any?
                return function(input as String) as List<*>
            }
            else -> {
                val context = input as Context
                val intent = extra as Intent
                val starter = x_2.d()
                if (Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
                    Log.d("FirebaseMessaging", "Starting service")
                }
                @Suppress("UNCHECKED_CAST")
                val messagingEvents = starter.h as ArrayDeque<Intent>
                // The incoming intent is queued before the start attempt.
                messagingEvents.offer(intent)
                val serviceIntent = Intent("com.google.firebase.MESSAGING_EVENT")
                serviceIntent.setPackage(context.packageName)
                // Resolve the messaging service class name once and cache it
                val className: String? = synchronized(starter) {
                    // With nothing stored the package manager is asked; success stores the name,
                    // failure leaves it null so a later call asks again.
                    var resolved = starter.c as String?
                    if (resolved == null) {
                        val info: ResolveInfo? = context.packageManager.resolveService(serviceIntent, 0)
                        val serviceInfo: ServiceInfo? = info?.serviceInfo
                        if (serviceInfo == null) {
                            Log.e("FirebaseMessaging", "Failed to resolve target intent service, skipping classname enforcement")
                        } else {
                            val name = serviceInfo.name
                            if (context.packageName == serviceInfo.packageName && name != null) {
                                // A relative name gains the package prefix: package a.b with .S
                                // becomes a.b.S.
                                starter.c = if (name.startsWith(".")) context.packageName + serviceInfo.name else serviceInfo.name
                                resolved = starter.c as String?
                            } else {
                                Log.e(
                                    "FirebaseMessaging",
                                    "Error resolving target intent service, skipping classname enforcement. Resolved service was: " +
                                        serviceInfo.packageName + "/" + serviceInfo.name
                                )
                            }
                        }
                    }
                    resolved
                }
                if (className != null) {
                    if (Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
                        Log.d("FirebaseMessaging", "Restricting intent to a specific service: $className")
                    }
                    // Without a stored name the intent stays limited to the app's package only.
                    serviceIntent.setClassName(context.packageName, className)
                }
                // Maps the outcome to a code: -1 when a component started, 404 when none was
                // found, 401 on SecurityException, 402 on IllegalStateException; other exceptions
                // propagate to the caller.
                val result: Int = try {
                    val name: ComponentName?
                    if (starter.h(context)) {
                        name = H_2.c(context, serviceIntent)
                    } else {
                        name = context.startService(serviceIntent)
                        Log.d("FirebaseMessaging", "Missing wake lock permission, service start may be delayed")
                    }
                    if (name == null) {
                        Log.e("FirebaseMessaging", "Error while delivering the message: ServiceIntent not found.")
                        404
                    } else {
                        -1
                    }
                } catch (e: SecurityException) {
                    Log.e("FirebaseMessaging", "Error while delivering the message to the serviceIntent", e)
                    401
                } catch (e: IllegalStateException) {
                    Log.e("FirebaseMessaging", "Failed to start service while in background: $e")
                    402
                }
                return result
            }
        }
    }
}
