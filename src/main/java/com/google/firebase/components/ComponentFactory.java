/*
 * A single-method interface, so a lambda can serve as a component's factory, as Component.of does.
 */
package com.google.firebase.components;

/** Creates a component's instance from the dependencies the component declared. */
public interface ComponentFactory<T> {
  T create(ComponentContainer container);
}
