/*
 * Four constants whose ordinals follow declaration order, from KEY at 0 to DEVICE at 3.
 */
package actions;

public enum SourceType {
	KEY,
	NETWORK,
	PROVIDER,
	DEVICE
}
