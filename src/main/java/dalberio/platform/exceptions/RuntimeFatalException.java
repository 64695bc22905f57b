/*
 * Unchecked exception hierarchy for fatal failures: a base type with message and
 * message-plus-cause constructors, plus three nested subtypes. ResourceUnavailable and
 * ResourceConfigError carry a public resourceType string alongside the message, while CodingBug
 * only passes its arguments through.
 */
package dalberio.platform.exceptions;

public class RuntimeFatalException extends RuntimeException {
    public RuntimeFatalException(String s) {
        super(s);
    }

    public RuntimeFatalException(String s, Throwable t) {
        super(s, t);
    }

    public static class ResourceUnavailable extends RuntimeFatalException {
        public String resourceType;

        public ResourceUnavailable(String resType) {
            // The one-argument form builds its message from the type, e.g. "db" gives "Resource
            // [db] not available".
            super("Resource [" + resType + "] not available");
            this.resourceType = resType;
        }

        public ResourceUnavailable(String resType, String msg) {
            super(msg);
            resourceType = resType;
        }

        public ResourceUnavailable(String resType, Throwable cause) {
            super("Resource [" + resType + "] not available", cause);
            this.resourceType = resType;
        }

        public ResourceUnavailable(String resType, String msg, Throwable cause) {
            // A null msg falls back to the cause's message, and a null msg with a null cause falls
            // back to a fixed text. For example, (type, null, cause with message "disk full")
            // yields "disk full". A cause whose own message is null still leaves the message null.
            super(msg == null ? cause == null ? "Resource unavailable" : cause.getMessage() : msg, cause);
            this.resourceType = resType;
        }
    }

    public static class ResourceConfigError extends RuntimeFatalException {
        public String resourceType;

        public ResourceConfigError(String resType) {
            // The default text matches ResourceUnavailable's, so the two types are told apart by
            // class rather than by message.
            super("Resource [" + resType + "] not available");
            this.resourceType = resType;
        }

        public ResourceConfigError(String resType, String msg) {
            super(msg);
            resourceType = resType;
        }

        public ResourceConfigError(String resType, Throwable cause) {
            super("Resource [" + resType + "] not available", cause);
            this.resourceType = resType;
        }

        public ResourceConfigError(String resType, String msg, Throwable cause) {
            // Same msg-then-cause-then-fixed-text fallback as in ResourceUnavailable.
            super(msg == null ? cause == null ? "Resource unavailable" : cause.getMessage() : msg, cause);
            this.resourceType = resType;
        }
    }

    public static class CodingBug extends RuntimeFatalException {
        public CodingBug(String s) {
            super(s);
        }

        public CodingBug(String s, Throwable t) {
            super(s, t);
        }
    }
}
