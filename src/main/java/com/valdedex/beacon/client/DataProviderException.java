package com.valdedex.beacon.client;

/**
 * A beacon's metadata could not be had.
 */
public class DataProviderException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataProviderException(String message) {
		super(message);
	}
}
