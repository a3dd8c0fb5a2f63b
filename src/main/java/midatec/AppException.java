/*
 * Unchecked exception carrying only a message, constructible only within this package.
 */
package midatec;

public final class AppException extends RuntimeException {
	AppException(final String msg) {
		super(msg);
	}
}
