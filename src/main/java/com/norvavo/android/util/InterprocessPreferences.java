package com.norvavo.android.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Includes methods to read and write a serialized object from/to a file in the cache directory.
 * The file is polled for changes, and registered listeners are notified when its content changes.
 */
public class InterprocessPreferences {

  private static final String TAG = InterprocessPreferences.class.getSimpleName();

  /** File object with serialized data */
  File file;
  /** The running watcher thread; a watcher whose thread is no longer this one ends. */
  Thread watcher;
  /** Last known modification time of the file; used by the watcher thread to detect changes. */
  long lastModified;
  /**
   * The data last read from the file. Used to detect that the stored object has changed.
   */
  private Object object;

  public static interface OnDataChangedListener {
    void dataChanged(Object data);
  }

  List<OnDataChangedListener> listeners = new ArrayList<OnDataChangedListener>();

  public InterprocessPreferences(Context context, String name) {
    this.file = new File(context.getCacheDir(), name);
    try {
      this.file.createNewFile();
      // The timestamp is taken right after creation, so the watcher ignores this initial state.
      lastModified = file.lastModified();
      // Each failed check is only logged; the object is still built and usable.
      if (!file.isFile()) {
        throw new IOException("not a file problem");
      } else if (!file.canRead()) {
        throw new IOException("nonreadable file problem");
      } else if (!file.canWrite()) {
        throw new IOException("nonwritable file problem");
      } else if (!file.exists()) {
        throw new IOException("nonexisting file problem");
      }
    } catch (IOException e) {
      Log.e(TAG, "create preferences file", e);
    }
  }

  public void init() {
    watcher = new Thread() {
      @Override
      public void run() {
        // Polls once a second; an interrupt is printed and polling continues.
        while (true) {
          try {
            Thread.sleep(1000);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          // All instances lock on the class, so readers, writers and watchers in this process
          // never overlap.
          synchronized (InterprocessPreferences.class) {
            // uninit, or a later init, replaces the watcher, which is the only way this thread ends.
            if (watcher != this)
              return;
            if (file.lastModified() != lastModified) {
              lastModified = file.lastModified();
              Object newObject = null;
              try {
                newObject = readInternal();
              } catch (Exception e) {
                e.printStackTrace();
              }
              // Listeners are called only when the stored object differs by equals, or when it
              // became null. A copy is iterated, since a listener may remove itself.
              if ((newObject == null && object != null) || (newObject != null && !newObject.equals(object))) {
                object = newObject;
                for (OnDataChangedListener listener : new ArrayList<OnDataChangedListener>(listeners))
                  listener.dataChanged(object);
              }
            }
          }
        }
      }
    };
    watcher.start();
  }

  public void uninit() {
    Log.e(TAG, "interprocess preferences uninit");
    synchronized (InterprocessPreferences.class) {
      // Deletes the shared file, so any other user of the same name loses its data. The file stays
      // set, so read, write and a new watcher still work with it.
      file.delete();
      watcher = null;
    }
  }

  public void write(Object object) {
    synchronized (InterprocessPreferences.class) {
      // A failed write is logged and given up, so the class lock is not held forever.
      while (true) {
        try {
          ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
          out.writeObject(object);
          out.close();
          break;
        } catch (IOException e) {
          Log.e(TAG, "write error", e);
          break;
        }
      }
    }
  }

  private Object readInternal() throws ClassNotFoundException {
    Object result = null;
    synchronized (InterprocessPreferences.class) {
      // A missing or unreadable file yields null rather than an error.
      if (file.exists() && file.canRead()) {
        try {
          ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
          result = in.readObject();
          in.close();
        } catch (IOException e) {
          Log.e(TAG, "read error", e);
        }
      }
    }
    return result;
  }

  public Object read() throws ClassNotFoundException {
    // Updates the cached object, so the watcher will not report this value as a change.
    object = readInternal();
    return object;
  }

  public void addOnDataChangedListener(OnDataChangedListener listener) {
    // The watcher thread starts only when the first listener is added. The list is changed under
    // the class lock, as the watcher copies it under that lock.
    synchronized (InterprocessPreferences.class) {
      if (listeners.isEmpty())
        init();
      listeners.add(listener);
    }
  }

  public void removeOnDataChangedListener(OnDataChangedListener listener) {
    synchronized (InterprocessPreferences.class) {
      listeners.remove(listener);
      // Removing the last listener stops the watcher and deletes the file.
      if (listeners.isEmpty())
        uninit();
    }
  }
}
