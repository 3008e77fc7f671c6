/*
 * Exercises ComponentRuntime from the Firebase components library through small marker interfaces.
 * The created list records each factory call in order, which shows when and how often components
 * are built. The inline executor runs event handlers on the calling thread, so deliveries can be
 * checked straight away. runtime wraps any components in a single registrar. The tests cover
 * lookup, dependency checks at construction, eager initialization, restricted containers and the
 * event bus.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.firebase.events.Event;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

public class ComponentRuntimeTest {
  interface Store {}

  interface Service {}

  interface Plugin {}

  private final List<String> created = new ArrayList<>();
  /**
   * Runs each handler synchronously, so a publish has already delivered its events by the time the
   * call returns.
   */
  private final Executor inline = Runnable::run;

  /**
   * Wraps a fixed instance in a factory that logs the given name each time it is called.
   */
  private <T> Component.Builder<T> recording(Class<T> type, String name, T instance) {
    return Component.builder(type).factory(c -> {
      created.add(name);
      return instance;
    });
  }

  private ComponentRuntime runtime(Component<?>... components) {
    return new ComponentRuntime(
        inline, Collections.singletonList(() -> Arrays.asList(components)));
  }

  @Test
  public void resolvesByInterfaceAndAsSetsAndCreatesEagerComponents() {
    Store store = new Store() {};
    Plugin p1 = new Plugin() {};
    Plugin p2 = new Plugin() {};
    Component<Service> service = Component.builder(Service.class)
        .add(Dependency.required(Store.class))
        .add(Dependency.setOf(Plugin.class))
        .factory(c -> {
          assertSame(store, c.get(Store.class));
          assertEquals(new HashSet<>(Arrays.asList(p1, p2)), c.setOf(Plugin.class));
          created.add("service");
          return new Service() {};
        })
        .build();
    ComponentRuntime runtime = runtime(
        service,
        recording(Store.class, "store", store).build(),
        recording(Plugin.class, "p1", p1).intoSet().alwaysEager().build(),
        recording(Plugin.class, "p2", p2).intoSet().eagerWhenAsked().build());
    assertTrue(created.isEmpty());

    runtime.initializeEagerComponents(false);
    assertEquals(Collections.singletonList("p1"), created);
    // Passing true also builds the eagerWhenAsked member. Passing false built only p1.
    runtime.initializeEagerComponents(true);
    assertEquals(Arrays.asList("p1", "p2"), created);

    Service first = runtime.get(Service.class);
    assertSame(first, runtime.get(Service.class));
    // Service is created only on first get, after its Store dependency. The second get returns the
    // cached instance and calls no factory.
    assertEquals(Arrays.asList("p1", "p2", "store", "service"), created);
    assertEquals(2, runtime.setOf(Plugin.class).size());
    assertNotNull(runtime.get(Publisher.class));
    // The runtime itself provides the event bus, and one object serves as both Publisher and
    // Subscriber.
    assertSame(runtime.get(Publisher.class), runtime.get(Subscriber.class));
  }

  @Test
  public void missingRequiredDependencyIsRefusedAtConstruction() {
    Component<Service> needsStore = recording(Service.class, "service", new Service() {})
        .add(Dependency.required(Store.class)).build();
    // The dependency graph is checked when the runtime is built, so the constructor throws before
    // any factory runs.
    assertThrows(MissingDependencyException.class, () -> runtime(needsStore));
    // A set member does not satisfy a required single value.
    assertThrows(MissingDependencyException.class,
        () -> runtime(needsStore, recording(Store.class, "s", new Store() {}).intoSet().build()));

    Component<Service> optional = Component.builder(Service.class)
        .add(Dependency.optional(Store.class))
        .factory(c -> {
          assertNull(c.get(Store.class));
          return new Service() {};
        })
        .build();
    // An optional dependency with no provider resolves to null instead of failing.
    assertNotNull(runtime(optional).get(Service.class));
  }

  @Test
  public void dependencyCycleIsRefused() {
    // Service requires Store, Store optionally wants a single Plugin, and Plugin requires Service.
    Component<Service> service = recording(Service.class, "service", new Service() {})
        .add(Dependency.required(Store.class)).build();
    Component<Store> store = recording(Store.class, "store", new Store() {})
        .add(Dependency.optional(Plugin.class)).build();
    Component<Plugin> plugin = recording(Plugin.class, "plugin", new Plugin() {})
        .intoSet().add(Dependency.required(Service.class)).build();
    // Plugin is a set member, so the optional single-value dependency on it closes no cycle.
    runtime(service, store, plugin);

    Component<Store> storeNeedsPlugins = recording(Store.class, "store", new Store() {})
        .add(Dependency.setOf(Plugin.class)).build();
    // A set dependency does see set members, so service, store and plugin now form a cycle.
    // Because the check happens at construction, no factory has run.
    assertThrows(DependencyCycleException.class, () -> runtime(service, storeNeedsPlugins, plugin));
    assertTrue(created.isEmpty());
  }

  @Test
  public void restrictedContainerRefusesUndeclaredInterfaces() {
    Store store = new Store() {};
    Component<Service> sneaky = Component.builder(Service.class)
        .add(Dependency.required(Store.class))
        .factory(c -> {
          assertSame(store, c.get(Store.class));
          // Store is declared as a single value, so asking for it as a set is refused.
          assertThrows(IllegalArgumentException.class, () -> c.setOf(Store.class));
          // Plugin is not declared at all. The exception thrown here propagates out of
          // runtime.get(Service.class).
          c.get(Plugin.class);
          return new Service() {};
        })
        .build();
    ComponentRuntime runtime = runtime(sneaky, Component.of(store, Store.class),
        recording(Plugin.class, "plugin", new Plugin() {}).build());
    assertThrows(IllegalArgumentException.class, () -> runtime.get(Service.class));
  }

  @Test
  public void unknownInterfaceGivesNullOrEmptySet() {
    // With no registrars, only the runtime's own components exist.
    ComponentRuntime runtime = runtime();
    assertNull(runtime.get(Store.class));
    assertNull(runtime.getProvider(Store.class));
    assertTrue(runtime.setOf(Store.class).isEmpty());
  }

  @Test
  public void eventsPublishedBeforeDispatchAreDeliveredOnceInOrder() {
    List<String> received = new ArrayList<>();
    Component<Service> listener = Component.builder(Service.class)
        .add(Dependency.required(Subscriber.class))
        .factory(c -> {
          // Subscribing inside an eager factory means the handler exists before the queued events
          // are flushed.
          c.get(Subscriber.class).subscribe(String.class, e -> received.add(e.getPayload()));
          return new Service() {};
        })
        .alwaysEager()
        .build();
    ComponentRuntime runtime = runtime(listener);
    Publisher publisher = runtime.get(Publisher.class);
    publisher.publish(new Event<>(String.class, "a"));
    publisher.publish(new Event<>(String.class, "b"));
    // No handler listens for Integer, so this event is dropped.
    publisher.publish(new Event<>(Integer.class, 1));
    assertTrue(received.isEmpty());

    // The first initialization creates the listener and then delivers the queued events in the
    // order they were published, once only.
    runtime.initializeEagerComponents(false);
    assertEquals(Arrays.asList("a", "b"), received);
    // A second initialization delivers nothing again, and later publishes go out immediately.
    runtime.initializeEagerComponents(false);
    publisher.publish(new Event<>(String.class, "c"));
    assertEquals(Arrays.asList("a", "b", "c"), received);
  }

  @Test
  public void handlerRunsOnTheExecutorItSubscribedWith() {
    List<String> log = new ArrayList<>();
    Executor defaultExecutor = r -> {
      log.add("default");
      r.run();
    };
    Executor own = r -> {
      log.add("own");
      r.run();
    };
    // The runtime here has no registrars, only its own bus.
    ComponentRuntime runtime = new ComponentRuntime(defaultExecutor, Collections.emptyList());
    runtime.initializeEagerComponents(false);
    Subscriber subscriber = runtime.get(Subscriber.class);
    // A subscription without an executor uses the runtime's default executor, and one with an
    // executor uses that one.
    subscriber.subscribe(String.class, e -> log.add("first " + e.getPayload()));
    subscriber.subscribe(String.class, own, e -> log.add("second " + e.getPayload()));
    runtime.get(Publisher.class).publish(new Event<>(String.class, "x"));

    Collections.sort(log); // the handlers of one type run in no set order
    assertEquals(Arrays.asList("default", "first x", "own", "second x"), log);
  }
}
