/*
 * Checked exception whose single constructor hands the caller's message straight to Exception,
 * which getMessage returns.
 */
package com.lorlador.exceptions;

public class SessionExpiredException extends Exception {

  private static final long serialVersionUID = 8075347851306270770L;

  public SessionExpiredException(String message) {
    super(message);

  }

}
