/*
 * Implements get and setOf on top of getProvider and setOfProvider, so subclasses only have to
 * supply providers.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

import java.util.Set;

/** Answers get and setOf through the container's providers. */
public abstract class AbstractComponentContainer implements ComponentContainer {
  @Override
  public <T> T get(Class<T> anInterface) {
    Provider<T> provider = getProvider(anInterface);
    // A null provider gives null rather than an exception.
    return provider == null ? null : provider.get();
  }

  @Override
  public <T> Set<T> setOf(Class<T> anInterface) {
    return setOfProvider(anInterface).get();
  }
}
