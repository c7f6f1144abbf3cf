/*
 * Checked exception whose single constructor hands the caller's message straight to Exception,
 * which getMessage returns.
 */
package com.lorlador.exceptions;

public class RequestErrorException extends Exception {

  private static final long serialVersionUID = -2909128333975657426L;

  public RequestErrorException(String message) {
    super(message);

  }

}
