/*
 * Checked exception whose only constructor forwards the caller's message to Exception, available
 * afterwards through getMessage.
 */
package com.lorlador.exceptions;

public class SessionExpiredWithoutPasswordException extends Exception {

  private static final long serialVersionUID = 8075347851306270770L;

  public SessionExpiredWithoutPasswordException(String message) {
    super(message);

  }

}
