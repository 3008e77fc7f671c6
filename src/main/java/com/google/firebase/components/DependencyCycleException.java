/*
 * An unchecked exception whose message lists the cycle's components through their toString.
 */
package com.google.firebase.components;

import java.util.List;

/** The components' dependencies form a cycle, so none of them could be created. */
public class DependencyCycleException extends RuntimeException {
  public DependencyCycleException(List<Component<?>> cycle) {
    super("Dependency cycle detected: " + cycle);
  }
}
