// Plain stand-in for the Firebase events library, not the real library.
package com.google.firebase.events;

/** An event: the type subscribers register for, and its payload. */
public class Event<T> {
  private final Class<T> type;
  private final T payload;

  public Event(Class<T> type, T payload) {
    this.type = type;
    this.payload = payload;
  }

  public Class<T> getType() {
    return type;
  }

  public T getPayload() {
    return payload;
  }
}
