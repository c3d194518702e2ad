/*
 * Checked exception that carries only a message for a failed cloud request.
 */
package app.cloud.request;

public class CloudException extends Exception {
    public CloudException(int code, String message) {
        super(message);
    }
}
