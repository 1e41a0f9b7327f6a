package app.layout;

/**
 * Lists the eight upload states, covering idle, in-progress, pending deletion, error, rejection
 * and unconfigured cases.
 */
public enum UploadStatus {
    off,
    ready,
    sending,
    waiting,
    pendingDeletion,
    storageError,
    rejected,
    notConfigured
}
