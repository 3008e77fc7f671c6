// Plain stand-in for the Firebase inject library, not the real library.
package com.google.firebase.inject;

public interface Provider<T> {
  T get();
}
