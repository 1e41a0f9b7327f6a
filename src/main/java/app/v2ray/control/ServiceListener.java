/*
 * Receives an operation's outcome: finished, or failed with a code and message.
 */
package app.v2ray.control;

public interface ServiceListener {
	void onFinished();

	void onFailed(String code, String message);
}
