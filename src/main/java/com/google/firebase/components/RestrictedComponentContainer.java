/*
 * Wraps the runtime's container for one component. The get and setOf inherited from
 * AbstractComponentContainer go through getProvider and setOfProvider, so they are checked too.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

import java.util.HashSet;
import java.util.Set;

/**
 * What a component's factory receives: only the interfaces the component declared as
 * dependencies, looked up in the runtime; any other interface is refused.
 */
final class RestrictedComponentContainer extends AbstractComponentContainer {
  private final Set<Class<?>> valueInterfaces = new HashSet<>();
  private final Set<Class<?>> setInterfaces = new HashSet<>();
  private final Component<?> component;
  private final ComponentContainer delegate;

  RestrictedComponentContainer(Component<?> component, ComponentContainer delegate) {
    this.component = component;
    this.delegate = delegate;
    // A set dependency allows only setOf and a value dependency allows only get, so asking for Foo
    // as a value when it was declared as a set of Foo throws.
    for (Dependency dependency : component.getDependencies()) {
      (dependency.isSet() ? setInterfaces : valueInterfaces).add(dependency.getInterface());
    }
  }

  @Override
  public <T> Provider<T> getProvider(Class<T> anInterface) {
    check(valueInterfaces, anInterface);
    return delegate.getProvider(anInterface);
  }

  @Override
  public <T> Provider<Set<T>> setOfProvider(Class<T> anInterface) {
    check(setInterfaces, anInterface);
    return delegate.setOfProvider(anInterface);
  }

  private void check(Set<Class<?>> declared, Class<?> anInterface) {
    if (!declared.contains(anInterface)) {
      // Example message: Component[interface com.example.A] depends on [] requested the undeclared
      // dependency interface com.example.B.
      throw new IllegalArgumentException(
          String.format("%s requested the undeclared dependency %s", component, anInterface));
    }
  }
}
