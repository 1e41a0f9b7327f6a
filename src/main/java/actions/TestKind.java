package actions;

/**
 * What a test measures.
 */
public enum TestKind { SUBSCRIPTION, PING }
