package com.crittercism.internal;

import java.util.List;

/**
 * Items must be Identifiable; registered listeners are told of completion or of an error.
 */
public interface Repository<T extends Identifiable> {
  interface Listener {
    void onComplete();

    void onError();
  }

  void setName(String name);

  boolean isEmpty();

  boolean add(T val);

  List<T> getAll();

  List<T> getPending();

  void setItems(List<T> completed);

  public void addListener(Listener list);
}
