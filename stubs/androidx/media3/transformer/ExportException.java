// Stand-in for media3-transformer's ExportException (no registry serves media3-transformer).
package androidx.media3.transformer;

/**
 * Carries no errorCode, unlike media3.
 */
public final class ExportException extends Exception {
    ExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
