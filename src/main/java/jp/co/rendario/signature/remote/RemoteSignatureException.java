/*
 * Checked exception for signing errors; every constructor funnels into the two-argument form.
 */
package jp.co.rendario.signature.remote;

public class RemoteSignatureException extends Exception {
    public RemoteSignatureException() {
        this(null, null);
    }

    public RemoteSignatureException(String message) {
        this(message, null);
    }

    public RemoteSignatureException(Throwable cause) {
        this(cause != null ? cause.getMessage() : null, cause);
    }

    public RemoteSignatureException(String message, Throwable cause) {
        super(message);
        // initCause is called only for a non-null cause, so the no-argument and message-only forms
        // leave the cause unset.
        if (cause != null) {
            super.initCause(cause);
        }
    }
}
