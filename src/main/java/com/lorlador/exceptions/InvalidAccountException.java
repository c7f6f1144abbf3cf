/*
 * Checked exception that callers must declare or catch; its only constructor passes the given
 * message to Exception.
 */
package com.lorlador.exceptions;

public class InvalidAccountException extends Exception{

	private static final long serialVersionUID = -6853753199529254903L;

	public InvalidAccountException(String message) {
		super(message);
	}

}
