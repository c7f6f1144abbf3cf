/*
 * Checked exception with two constructors: one passes a caller's message to Exception.
 */
package com.lorlador.exceptions;

public class NetworkUnavailableExeption extends Exception {

  private static final long serialVersionUID = -827628198489231968L;

  /**
   * With no arguments, the exception carries a fixed message asking the user to check the network
   * connection.
   */
  public NetworkUnavailableExeption() {
    super("Please make sure you are connected to the network!");

  }

  public NetworkUnavailableExeption(String message) {
    super(message);
  }

}
