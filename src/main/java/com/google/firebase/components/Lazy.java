/*
 * Uses double-checked locking: the volatile flag makes the instance visible to other threads once
 * it is set, and the lock limits provider.get to one call.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/** Creates its instance once, on the first get, and returns that instance afterwards. */
class Lazy<T> implements Provider<T> {
  private Provider<T> provider;
  private T instance;
  private volatile boolean created;

  Lazy(Provider<T> provider) {
    this.provider = provider;
  }

  @Override
  public T get() {
    if (!created) {
      synchronized (this) {
        if (!created) {
          instance = provider.get();
          // Dropping the provider lets it be collected; if get throws, created stays false and the
          // next call tries again.
          provider = null;
          created = true;
        }
      }
    }
    return instance;
  }
}
