// Plain stand-in for the Firebase events library, not the real library.
package com.google.firebase.events;

public interface Publisher {
  void publish(Event<?> event);
}
