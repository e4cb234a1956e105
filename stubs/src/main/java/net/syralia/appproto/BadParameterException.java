/*
 * Stand-in for the platform's BadParameterException: a request that a Handler rejects. Not the
 * platform's code.
 */
package net.syralia.appproto;

public class BadParameterException extends Exception {

	public BadParameterException(String message) {
		super(message);
	}
}
