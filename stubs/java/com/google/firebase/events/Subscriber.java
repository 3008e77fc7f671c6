// Plain stand-in for the Firebase events library, not the real library.
package com.google.firebase.events;

import java.util.concurrent.Executor;

public interface Subscriber {
  /** Subscribes with the publisher's default executor. */
  <T> void subscribe(Class<T> type, EventHandler<? super T> handler);

  /** Subscribes so that the handler runs on the given executor. */
  <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler);
}
