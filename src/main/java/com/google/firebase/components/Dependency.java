/*
 * A value object for one dependency: its interface, and whether it is required or a set. Equality
 * is identity because equals is not overridden.
 */
package com.google.firebase.components;

/** An interface a component needs: one required or optional value, or the set of its members. */
public final class Dependency {
  private final Class<?> anInterface;
  private final boolean required;
  private final boolean set;

  private Dependency(Class<?> anInterface, boolean required, boolean set) {
    this.anInterface = anInterface;
    this.required = required;
    this.set = set;
  }

  /** A single value that must be provided, else the runtime refuses the components. */
  public static Dependency required(Class<?> anInterface) {
    return new Dependency(anInterface, true, false);
  }

  /** A single value that may be missing; the container then gives null. */
  public static Dependency optional(Class<?> anInterface) {
    return new Dependency(anInterface, false, false);
  }

  /** The set of all members providing the interface, possibly empty. */
  public static Dependency setOf(Class<?> anInterface) {
    // Set dependencies are never marked required.
    return new Dependency(anInterface, false, true);
  }

  public Class<?> getInterface() {
    return anInterface;
  }

  /** True when the dependency is required. */
  public boolean isRequired() {
    return required;
  }

  public boolean isSet() {
    return set;
  }

  @Override
  public String toString() {
    // Set is checked first, so a set dependency prints as set of com.example.Foo, and a single
    // value prints as required com.example.Foo or optional com.example.Foo.
    return (set ? "set of " : required ? "required " : "optional ") + anInterface.getName();
  }
}
