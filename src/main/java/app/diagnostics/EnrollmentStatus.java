/*
 * Enrollment states, each carrying the string that getDartName returns, spelled in camelCase
 * rather than as the constant name: WAITING_FOR_NETWORK gives "waitingForNetwork".
 */
package app.diagnostics;

public enum EnrollmentStatus {
    DISABLED("disabled"),
    NOT_CONFIGURED("notConfigured"),
    ENROLLING("enrolling"),
    READY("ready"),
    UPLOADING("uploading"),
    WAITING_FOR_NETWORK("waitingForNetwork"),
    PENDING_DELETION("pendingDeletion"),
    STORAGE_ERROR("storageError"),
    AUTHORIZATION_ERROR("authorizationError"),
    SERVER_REJECTED("serverRejected");

    private final String dartName;

    EnrollmentStatus(String dartName) {
        this.dartName = dartName;
    }

    public final String getDartName() {
        return dartName;
    }
}
