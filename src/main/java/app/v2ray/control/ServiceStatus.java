/*
 * Immutable value pairing a status code with a generation, a timestamp and a message.
 */
package app.v2ray.control;

public final class ServiceStatus {
	public final int status;

	public final long generation;

	public final long timestamp;

	public final String message;

	public ServiceStatus(int status, long generation, long timestamp, String message) {
		this.status = status;
		this.generation = generation;
		this.message = message;
		this.timestamp = timestamp;
	}
}
