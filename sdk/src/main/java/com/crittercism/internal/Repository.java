package com.crittercism.internal;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Items must be Identifiable; registered listeners are told of completion or of an error.
 */
public interface Repository<T extends Identifiable> {
  interface Listener {
    void onComplete();

    default void onError() {}
  }

  /**
   * Writes one item as one JSON object to a stream the store owns, and reads one file back.
   */
  interface EventSerializer {
    void write(Identifiable event, OutputStream out) throws IOException;

    Identifiable read(File file) throws IOException;
  }

  void remove(String name);

  boolean isEmpty();

  boolean add(T item);

  List<T> getAll();

  List<T> getPending();

  void removeAll(List<T> items);

  void clear();

  public void addListener(Listener listener);
}
