/*
 * Shows ComponentRuntime from the Firebase components library end to end, printing each step.
 * Clock and Greeter come from a registrar, and the set-member Plugin is passed straight to the
 * constructor. Greeter is eager and subscribes in its factory, so the event published before
 * initialization is printed after "initializing eager components", ahead of the one published
 * afterwards. The greeting and plugin name come last.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;

/** Registers components, resolves them and publishes events through the runtime's bus. */
public final class ComponentsExample {
  interface Clock { String now(); }

  interface Greeter { String greet(String name); }

  interface Plugin { String name(); }

  public static void run(PrintStream out) {
    Component<Clock> clock = Component.builder(Clock.class).factory(c -> () -> "12:00").build();
    Component<Greeter> greeter = Component.builder(Greeter.class)
        .add(Dependency.required(Clock.class))
        .add(Dependency.required(Subscriber.class))
        .factory(c -> {
          Clock time = c.get(Clock.class);
          c.get(Subscriber.class)
              .subscribe(String.class, e -> out.println("greeter got event: " + e.getPayload()));
          // The clock is fetched once in the factory. The returned lambda only calls now when a
          // greeting is made, for example "Hello, Ada (at 12:00)".
          return name -> "Hello, " + name + " (at " + time.now() + ")";
        })
        .alwaysEager()
        .build();
    Component<Plugin> plugin =
        Component.builder(Plugin.class).intoSet().factory(c -> () -> "snowfall").build();
    ComponentRegistrar registrar = () -> Arrays.asList(clock, greeter);

    ComponentRuntime runtime =
        new ComponentRuntime(Runnable::run, Collections.singletonList(registrar), plugin);
    Publisher bus = runtime.get(Publisher.class);
    bus.publish(new Event<>(String.class, "published before start"));
    out.println("initializing eager components");
    runtime.initializeEagerComponents(false);
    bus.publish(new Event<>(String.class, "published after start"));
    out.println(runtime.get(Greeter.class).greet("Ada"));
    for (Plugin p : runtime.setOf(Plugin.class)) {
      out.println("plugin: " + p.name());
    }
  }
}
