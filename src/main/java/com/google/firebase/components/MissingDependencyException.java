/*
 * An unchecked exception that carries only the caller's message.
 */
package com.google.firebase.components;

/** A component requires an interface that no registered component provides as a single value. */
public class MissingDependencyException extends RuntimeException {
  public MissingDependencyException(String message) {
    super(message);
  }
}
