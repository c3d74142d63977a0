package com.crittercism.internal;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

/**
 * Event store that keeps one file per event, named by the event's name, in a directory of its
 * own under the app's files directory. Files left by an earlier run are read when the store is
 * opened, so events survive a restart.
 */
public final class FileEventStore<T extends Identifiable> implements Repository<T> {

  public final File directory;
  public final EventSerializer serializer;
  /**
   * At this many events, add drops the smallest name, which is the oldest.
   */
  public final int max;
  public final TreeMap<String, T> store = new TreeMap<>();
  public final LinkedList<Listener> listeners = new LinkedList<>();

  public FileEventStore(Context context, String name, EventSerializer serializer, int max) {
    // "com.crittercism" in the path lets FileUtils.deleteRecursively remove the files.
    this.directory = new File(new File(context.getFilesDir(), "com.crittercism"), name);
    this.serializer = serializer;
    this.max = max;
    load();
  }

  /**
   * Reads every file already in the directory. A file that cannot be read is deleted.
   */
  @SuppressWarnings("unchecked")
  private synchronized void load() {
    final File[] files = directory.listFiles();
    if (files == null) {
      return;
    }
    for (File file : files) {
      if (!file.isFile()) {
        continue;
      }
      T item = null;
      try {
        item = (T) serializer.read(file);
      } catch (IOException | RuntimeException e) {
        Logger.debug("unreadable event file " + file.getName() + ": " + e.getMessage());
      }
      if (item == null) {
        FileUtils.deleteRecursively(file);
      } else {
        store.put(file.getName(), item);
      }
    }
    while (store.size() > max) {
      remove(store.firstKey());
    }
  }

  /**
   * The listeners are told with no lock of this store held: a listener that waits for its
   * reporter's lock must not hold up a reporter that is reading this store.
   */
  @Override
  public boolean add(T item) {
    final boolean written = write(item);
    final List<Listener> told;
    synchronized (listeners) {
      told = new LinkedList<>(listeners);
    }
    for (Listener listener : told) {
      if (written) {
        listener.onComplete();
      } else {
        listener.onError();
      }
    }
    return written;
  }

  private synchronized boolean write(T item) {
    final String name = item.getName();
    if (!store.containsKey(name) && !store.isEmpty() && store.size() >= max) {
      remove(store.firstKey());
    }
    final File file = new File(directory, name);
    directory.mkdirs();
    OutputStream out = null;
    boolean written = false;
    try {
      out = new FileOutputStream(file);
      serializer.write(item, out);
      written = true;
    } catch (IOException | RuntimeException e) {
      Logger.error("Unable to write event file " + file.getAbsolutePath() + ": " + e.getMessage());
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
          written = false;
        }
      }
    }
    if (!written) {
      // A partly written file would fail to read on the next start.
      store.remove(name);
      FileUtils.deleteRecursively(file);
    } else {
      // An event with a name already stored replaces the earlier one.
      store.put(name, item);
    }
    return written;
  }

  @Override
  public synchronized void remove(String name) {
    // Unknown names are ignored.
    if (store.remove(name) != null) {
      FileUtils.deleteRecursively(new File(directory, name));
    }
  }

  @Override
  public synchronized List<T> getAll() {
    // Returns a copy in name order, so callers may modify it freely.
    return new LinkedList<>(store.values());
  }

  @Override
  public List<T> getPending() {
    return getAll();
  }

  @Override
  public synchronized boolean isEmpty() {
    return store.size() == 0;
  }

  @Override
  public synchronized void removeAll(List<T> items) {
    for (T item : items) {
      remove(item.getName());
    }
  }

  @Override
  public synchronized void clear() {
    for (String name : new LinkedList<>(store.keySet())) {
      remove(name);
    }
  }

  @Override
  public void addListener(final Listener listener) {
    synchronized (listeners) {
      listeners.add(listener);
    }
  }
}
