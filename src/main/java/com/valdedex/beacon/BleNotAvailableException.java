/*
 * Unchecked exception carrying a message, so callers need not declare or catch it.
 */
package com.valdedex.beacon;

public class BleNotAvailableException extends RuntimeException {
	private static final long serialVersionUID = 2242747823097637729L;

	public BleNotAvailableException(String message) {
		super(message);
	}
}
