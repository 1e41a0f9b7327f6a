/*
 * Copies each non-null result bundle sent back through this ResultReceiver into a new Intent's
 * extras and passes it to V2rayController.onOperationAck, on the given Handler's thread.
 */
package app.v2ray.control;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public final class ServiceResultReceiver extends ResultReceiver {
	public ServiceResultReceiver(Handler handler) {
		super(handler);
	}

	@Override
	public final void onReceiveResult(int resultCode, Bundle resultData) {
		if (resultData == null) {
			return;
		}
		Intent acknowledgement = new Intent();
		acknowledgement.putExtras(resultData);
		V2rayController.onOperationAck(acknowledgement);
	}
}
