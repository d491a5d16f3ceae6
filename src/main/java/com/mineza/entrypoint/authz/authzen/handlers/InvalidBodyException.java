/*
 * Checked exception whose message explains why a request body was rejected.
 */
package com.mineza.entrypoint.authz.authzen.handlers;

final class InvalidBodyException extends Exception {

  InvalidBodyException(String message) {
    super(message);
  }
}
