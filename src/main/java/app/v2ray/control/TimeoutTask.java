/*
 * Runnable posted for a ControllerOperation; kind 0 handles that operation's timeout, while kind 1
 * and any other kind resume dispatch for its generation.
 */
package app.v2ray.control;

import android.content.Intent;
import android.util.Log;

import xray.tun.ServiceCommand;

public final class TimeoutTask implements Runnable {
	public final int kind;
	public final ControllerOperation operation;

	public TimeoutTask(ControllerOperation operation, int kind) {
		this.kind = kind;
		this.operation = operation;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0:
				long generation = operation.generation;
				ControllerOperation timedOut;
				// Acts only if this operation is still the active one under the controller lock;
				// no active operation or a different generation means it already ended, so the
				// timeout is ignored.
				synchronized (V2rayController.lock) {
					timedOut = V2rayController.activeOperation;
					if (timedOut == null || timedOut.generation != generation) {
						return;
					}
				}
				Log.e("V2rayController", "Timed out waiting for " + timedOut.action + " generation=" + generation);
				// A timed-out start may have left a service running, so a stop carrying generation
				// 0 is sent to the running service class found; discovery and dispatch errors are
				// only logged, so the operation is still finished below.
				if (timedOut.action == ServiceCommand.START_SERVICE) {
					try {
						Class<?> serviceClass = V2rayController.serviceClassOf(V2rayController.selectServiceRecord(V2rayController.findRunningServices(timedOut.appContext)));
						if (serviceClass == null) {
							Log.i("V2rayController", "Skipping timeout cleanup because no Xray service is running");
						} else {
							try {
								Intent stopIntent = new Intent(timedOut.appContext, serviceClass);
								stopIntent.putExtra("COMMAND", ServiceCommand.STOP_SERVICE);
								stopIntent.putExtra("OPERATION_GENERATION", 0L);
								timedOut.appContext.startService(stopIntent);
							} catch (Exception startExcluded) {
								Log.w("V2rayController", "Best-effort timeout cleanup could not be dispatched", startExcluded);
							}
						}
					} catch (RuntimeException discoveryExcluded) {
						Log.w("V2rayController", "Skipping timeout cleanup because service state is unknown", discoveryExcluded);
					}
				}
				// Reports the operation as failed with OPERATION_TIMEOUT, outside the lock,
				// whether or not cleanup was sent.
				V2rayController.finishOperation(
					generation,
					false,
					"OPERATION_TIMEOUT",
					timedOut.action + " did not reach its final state before timeout",
					null,
					false,
					0,
					null
				);
				break;
			case 1:
				V2rayController.resumeDispatch(operation.generation);
				break;
			default:
				V2rayController.resumeDispatch(operation.generation);
				break;
		}
	}
}
