package com.dornevia.whitebox.core.whitebox;

/**
 * Checked exception, so callers must catch or declare it.
 */
public class PendingUserActivationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a new instance of {@code PendingUserActivationException} with no
	 * detail message.
	 */
	public PendingUserActivationException() {
		super();
	}

	/**
	 * Constructs a new instance of {@code PendingUserActivationException} with
	 * the given detail message.
	 * 
	 * @param detailMessage
	 *            the detail message for this exception.
	 */
	public PendingUserActivationException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * Constructs a new instance of {@code PendingUserActivationException} with
	 * the given detail message and cause.
	 * 
	 * @param message
	 *            the detail message for this exception.
	 * @param cause
	 *            the cause of this exception.
	 */
	public PendingUserActivationException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructs a new instance of {@code PendingUserActivationException} with
	 * the given cause.
	 * 
	 * @param cause
	 *            the cause of this exception.
	 */
	public PendingUserActivationException(Throwable cause) {
		// The detail message is the cause's toString(), or null when the cause is null.
		super(cause == null ? null : cause.toString(), cause);
	}

}
