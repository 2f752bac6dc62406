/*
 * Unchecked exception that carries only a message and has no cause.
 */
package io.github.eldarex.twitchtale.shaded.socket.parser;

public class DecodingException extends RuntimeException {
  public DecodingException(final String message) {
    super(message);
  }
}
