/*
 * A single-method interface that returns the components one registrar contributes.
 */
package com.google.firebase.components;

import java.util.List;

/** Hands a group of components to the runtime. */
public interface ComponentRegistrar {
  List<Component<?>> getComponents();
}
