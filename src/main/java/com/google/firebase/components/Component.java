/*
 * An immutable description of a component: the interfaces it provides, its dependencies, the
 * factory that creates it, whether it is lazy or eager, and whether it is a single value or a set
 * member. Builder collects these values, and build refuses a missing factory. CycleDetector and
 * RestrictedComponentContainer read the dependencies, and toString supplies the text used in their
 * error messages.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Declares what a component provides, what it depends on, how it is created and when: lazily on
 * first use, or eagerly by ComponentRuntime.initializeEagerComponents.
 */
public final class Component<T> {
  /**
   * These are the instantiation modes; LAZY is the builder's default, so only alwaysEager or
   * eagerWhenAsked changes it.
   */
  private static final int LAZY = 0;
  private static final int ALWAYS_EAGER = 1;
  private static final int EAGER_WHEN_ASKED = 2;

  private final Set<Class<? super T>> providedInterfaces;
  private final Set<Dependency> dependencies;
  private final ComponentFactory<T> factory;
  private final int instantiation;
  private final boolean setMember;

  private Component(
      Set<Class<? super T>> providedInterfaces,
      Set<Dependency> dependencies,
      ComponentFactory<T> factory,
      int instantiation,
      boolean setMember) {
    // Callers can't change the sets through the getters, and the builder's LinkedHashSets keep the
    // declaration order.
    this.providedInterfaces = Collections.unmodifiableSet(providedInterfaces);
    this.dependencies = Collections.unmodifiableSet(dependencies);
    this.factory = factory;
    this.instantiation = instantiation;
    this.setMember = setMember;
  }

  /** A lazy component that provides an existing instance under the given interfaces. */
  @SafeVarargs
  public static <T> Component<T> of(
      T instance, Class<T> anInterface, Class<? super T>... additionalInterfaces) {
    // The factory ignores the container and returns the captured instance, and no dependency is
    // added.
    return builder(anInterface, additionalInterfaces).factory(container -> instance).build();
  }

  @SafeVarargs
  public static <T> Builder<T> builder(
      Class<T> anInterface, Class<? super T>... additionalInterfaces) {
    return new Builder<>(anInterface, additionalInterfaces);
  }

  public ComponentFactory<T> getFactory() {
    return factory;
  }

  public Set<Class<? super T>> getProvidedInterfaces() {
    return providedInterfaces;
  }

  public Set<Dependency> getDependencies() {
    return dependencies;
  }

  /** True when the component provides one value, false when it is a member of a set. */
  public boolean isValue() {
    return !setMember;
  }

  /** True when initializeEagerComponents always creates the component. */
  public boolean isAlwaysEager() {
    return instantiation == ALWAYS_EAGER;
  }

  /** True when initializeEagerComponents creates the component only when called with true. */
  public boolean isEagerWhenAsked() {
    return instantiation == EAGER_WHEN_ASKED;
  }

  @Override
  public String toString() {
    // Example output: Component[interface com.example.Foo] (set member) depends on [required
    // com.example.Bar].
    return "Component" + providedInterfaces + (setMember ? " (set member)" : "")
        + " depends on " + dependencies;
  }

  public static final class Builder<T> {
    /**
     * An interface added twice is kept once, in first-added order; Dependency has no equals, so
     * only the same Dependency object is merged.
     */
    private final Set<Class<? super T>> providedInterfaces = new LinkedHashSet<>();
    private final Set<Dependency> dependencies = new LinkedHashSet<>();
    /**
     * Stays null until factory() is called; build throws without it.
     */
    private ComponentFactory<T> factory;
    private int instantiation = LAZY;
    private boolean setMember;

    @SafeVarargs
    private Builder(Class<T> anInterface, Class<? super T>... additionalInterfaces) {
      providedInterfaces.add(Preconditions.checkNotNull(anInterface, "Null interface"));
      providedInterfaces.addAll(Arrays.asList(additionalInterfaces));
    }

    public Builder<T> add(Dependency dependency) {
      dependencies.add(Preconditions.checkNotNull(dependency, "Null dependency"));
      return this;
    }

    public Builder<T> factory(ComponentFactory<T> factory) {
      this.factory = factory;
      return this;
    }

    /** Created by every initializeEagerComponents call. */
    public Builder<T> alwaysEager() {
      instantiation = ALWAYS_EAGER;
      return this;
    }

    /** Created by initializeEagerComponents(true) only. */
    public Builder<T> eagerWhenAsked() {
      instantiation = EAGER_WHEN_ASKED;
      return this;
    }

    /** Makes the component one member of the set of its interfaces (see setOf). */
    public Builder<T> intoSet() {
      setMember = true;
      return this;
    }

    public Component<T> build() {
      // The factory is checked here and not in factory(), so builder calls may come in any order
      // before build.
      Preconditions.checkNotNull(factory, "Missing factory");
      return new Component<>(
          providedInterfaces, dependencies, factory, instantiation, setMember);
    }
  }
}
