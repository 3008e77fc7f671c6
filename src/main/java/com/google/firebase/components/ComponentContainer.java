package com.google.firebase.components;

import com.google.firebase.inject.Provider;

import java.util.Set;

/** Looks up instances by the interface they provide, one value or the set of all members. */
public interface ComponentContainer {
  /** Returns the instance providing {@code anInterface}, or null when none does. */
  <T> T get(Class<T> anInterface);

  /** Returns the provider of {@code anInterface}, or null when none does. */
  <T> Provider<T> getProvider(Class<T> anInterface);

  /** Returns every set member providing {@code anInterface}; empty when there is none. */
  <T> Set<T> setOf(Class<T> anInterface);

  <T> Provider<Set<T>> setOfProvider(Class<T> anInterface);
}
