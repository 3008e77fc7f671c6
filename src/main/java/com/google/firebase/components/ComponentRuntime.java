/*
 * A dependency-injection container: it gathers components from every registrar plus the extra ones
 * given, puts the event bus first as a component itself, checks for dependency cycles, and wraps
 * each factory in a Lazy so that instances are made on first request. Value components are indexed
 * per provided interface into single providers, while the rest are grouped per interface into set
 * providers whose Lazy resolves every member together. The constructor indexes values before sets
 * and validates required dependencies, so a missing one fails at construction.
 * initializeEagerComponents then creates eager components and releases the event bus's queued
 * events.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;
import com.google.firebase.inject.Provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public class ComponentRuntime extends AbstractComponentContainer {
  private static final Provider<Set<Object>> emptySetProvider = () -> Collections.emptySet();
  /**
   * Each component's Lazy is shared by the interface and set indexes, so every request path
   * reaches the same provider.
   */
  private final Map<Component<?>, Lazy<?>> componentProviders = new HashMap<>();
  /**
   * put overwrites, so one provider per interface remains even if several value components declare
   * it.
   */
  private final Map<Class<?>, Lazy<?>> interfaceProviders = new HashMap<>();
  private final Map<Class<?>, Lazy<Set<?>>> setProviders = new HashMap<>();
  private final EventBus eventBus;

  public ComponentRuntime(
      Executor defaultExecutor,
      Iterable<ComponentRegistrar> componentRegistrars,
      Component<?>... additionalComponents) {
    this.eventBus = new EventBus(defaultExecutor);
    List<Component<?>> components = new ArrayList<>();
    // Wrapping the bus as a component lets others depend on Subscriber or Publisher and receive
    // this same instance.
    components.add(
        Component.of(this.eventBus, EventBus.class, Subscriber.class, Publisher.class));

    for (final ComponentRegistrar registrar : componentRegistrars) {
      components.addAll(registrar.getComponents());
    }
    Collections.addAll(components, additionalComponents);
    // Checked once over the full list, before any provider is built.
    CycleDetector.detect(components);

    for (Component<?> component : components) {
      this.componentProviders.put(
          component,
          new Lazy<>(
              () -> component.getFactory().create(new RestrictedComponentContainer(component, this))));
    }

    // Order matters: indexValueComponents ends by validating against interfaceProviders, so that
    // map must be complete before the set index is built.
    this.indexValueComponents();
    this.indexSetComponents();
  }

  private void indexValueComponents() {
    for (Map.Entry<Component<?>, Lazy<?>> entry : this.componentProviders.entrySet()) {
      Component<?> component = entry.getKey();
      if (component.isValue()) {
        Lazy<?> provider = entry.getValue();
        for (Class<?> c : component.getProvidedInterfaces()) {
          this.interfaceProviders.put(c, provider);
        }
      }
    }
    this.validateDependencies();
  }

  private void indexSetComponents() {
    Map<Class<?>, Set<Lazy<?>>> setMemberProviders = new HashMap<>();

    for (Map.Entry<Component<?>, Lazy<?>> entry : componentProviders.entrySet()) {
      Component<?> component = entry.getKey();
      if (!component.isValue()) {
        Lazy<?> provider = entry.getValue();
        for (Class<?> c : component.getProvidedInterfaces()) {
          if (!setMemberProviders.containsKey(c)) {
            // One bucket per interface; a component that provides several interfaces lands in each
            // bucket.
            setMemberProviders.put(c, new HashSet<>());
          }
          setMemberProviders.get(c).add(provider);
        }
      }
    }

    for (Map.Entry<Class<?>, Set<Lazy<?>>> entry : setMemberProviders.entrySet()) {
      Set<Lazy<?>> providers = entry.getValue();
      // resolves every provider of the set on first access
      setProviders.put(
          entry.getKey(),
          new Lazy<>(
              () -> {
                Set<Object> instances = new HashSet<>();
                for (Lazy<?> provider : providers) {
                  // Calling get here creates any member not yet made; the HashSet drops members
                  // that are equal.
                  instances.add(provider.get());
                }
                return Collections.unmodifiableSet(instances);
              }));
    }
  }

  private void validateDependencies() {
    for (Component<?> component : componentProviders.keySet()) {
      for (Dependency dependency : component.getDependencies()) {
        // Only dependencies for which isRequired() holds are checked, and only against
        // interfaceProviders; set providers never satisfy them.
        if (dependency.isRequired() && !interfaceProviders.containsKey(dependency.getInterface())) {
          // Thrown from the constructor, so no runtime is built with an unmet required dependency.
          throw new MissingDependencyException(
              String.format(
                  "Unsatisfied dependency for component %s: %s",
                  component, dependency.getInterface()));
        }
      }
    }
  }

  public void initializeEagerComponents(boolean includeEagerWhenAsked) {
    for (Map.Entry<Component<?>, Lazy<?>> entry : componentProviders.entrySet()) {
      Component<?> component = entry.getKey();
      Lazy<?> provider = entry.getValue();
      // Components where isAlwaysEager() holds are always created; those where
      // isEagerWhenAsked() holds are created only when includeEagerWhenAsked is true.
      if (component.isAlwaysEager() || (component.isEagerWhenAsked() && includeEagerWhenAsked)) {
        // Forces creation now instead of on first request.
        provider.get();
      }
    }
    // Events published while eager components were created sit in the bus queue; this releases
    // them and switches the bus to direct delivery from then on.
    eventBus.dispatchQueuedEvents();
  }

  @Override
  public <T> Provider<T> getProvider(Class<T> anInterface) {
    Preconditions.checkNotNull(anInterface, "Null interface requested.");
    // Returns null for an interface that no value component provides.
    return (Provider<T>) this.interfaceProviders.get(anInterface);
  }

  @Override
  public <T> Provider<Set<T>> setOfProvider(Class<T> anInterface) {
    Provider<Set<T>> provider = (Provider) this.setProviders.get(anInterface);
    if (provider != null) {
      return provider;
    }
    // An interface without set members gets a shared provider of an empty set, never null.
    return (Provider<Set<T>>) (Provider) emptySetProvider;
  }
}
