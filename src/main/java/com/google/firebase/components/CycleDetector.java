/*
 * Runs a depth-first search over the components, following each dependency to every component that
 * can serve it, and throws DependencyCycleException naming the components that form the loop.
 */
package com.google.firebase.components;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Refuses components whose dependencies, through the components providing them, form a cycle. */
final class CycleDetector {
  private CycleDetector() {}

  static void detect(List<Component<?>> components) {
    // done holds the components whose whole subtree is already checked, so each one is searched
    // only once.
    Set<Component<?>> done = new HashSet<>();
    for (Component<?> component : components) {
      visit(component, components, new ArrayList<>(), done);
    }
  }

  private static void visit(
      Component<?> component,
      List<Component<?>> components,
      List<Component<?>> path,
      Set<Component<?>> done) {
    if (done.contains(component)) {
      return;
    }
    int onPath = path.indexOf(component);
    if (onPath >= 0) {
      // Example: A needs B and B needs A, so reaching A again gives path [A, B], and the cycle
      // reported is [A, B].
      throw new DependencyCycleException(new ArrayList<>(path.subList(onPath, path.size())));
    }
    path.add(component);
    for (Dependency dependency : component.getDependencies()) {
      for (Component<?> provider : components) {
        // A value dependency is served by value components, a set dependency by set members.
        if (provider.isValue() != dependency.isSet()
            && provider.getProvidedInterfaces().contains(dependency.getInterface())) {
          visit(provider, components, path, done);
        }
      }
    }
    // Popping after the loop keeps path equal to the current chain of visits.
    path.remove(path.size() - 1);
    done.add(component);
  }
}
