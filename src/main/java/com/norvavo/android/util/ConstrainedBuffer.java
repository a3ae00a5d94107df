/*
 * Keeps Serializable objects in a bounded, file-backed queue: each object is serialized into its
 * own temp file beside an index file that holds one BufferEntry record (path, byte count,
 * timestamp) per object. add serializes the object, evicts the oldest entries by total bytes, then
 * by count, then by age, appends the new entry, writes its file and rewrites the whole index. The
 * entries list and the running byte total size are shared state that readEntries, add, removeFront
 * and deleteStorage keep in step. Every public method is synchronized on the instance.
 */
package com.norvavo.android.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>A class to create a buffer that contains entries limited to a given size, number of entries, or entries from
 * a set time period.</p>
 */
public class ConstrainedBuffer<Type extends Serializable>
{
  /**
   * Two hours in milliseconds, compared against differences between System.currentTimeMillis()
   * stamps.
   */
  private static final long DEFAULT_TIME_CONSTRAINT = 2 * 60 * 60 * 1000;
  private static final int DEFAULT_NUMBER_CONSTRAINT = 200;
  /**
   * 1 MiB, compared against the summed serialized byte lengths of all entries.
   */
  private static final long DEFAULT_SIZE_CONSTRAINT = 1024 * 1024;
 
  /**
   * Sum of the size fields of all entries. It is adjusted when entries are added or removed and
   * reset only by deleteStorage.
   */
  private int size = 0;
  /**
   * Kept in insertion order, so index 0 is always the oldest entry and the one removeFront evicts.
   */
  private List<BufferEntry> entries = new ArrayList<BufferEntry>();
  private long timeConstraint = DEFAULT_TIME_CONSTRAINT;
  private int numberConstraint = DEFAULT_NUMBER_CONSTRAINT;
  private long sizeConstraint = DEFAULT_SIZE_CONSTRAINT;
  private File storageFile;
  private TimeConstraintViolatedListener timeListener;
  private NumberConstraintViolatedListener numberListener;
  private SizeConstraintViolatedListener sizeListener;

  public ConstrainedBuffer(File storage) throws IOException
  {
    if(storage == null)
      throw new NullPointerException("storage cannot be null");
    // An existing directory gets a new empty index file inside it; an existing file is loaded as
    // an index.
    if(!storage.exists()) {
      throw new IOException("storage must exist");
    } else if(storage.isDirectory()) {
      createStorage(storage);
    } else {
      setStorage(storage);
    }
  }

  // ******  Storage management

  public synchronized void setStorage(File storage) throws IOException
  {
    // Loaded entries are appended to the current list and their sizes added to size; nothing is
    // cleared first.
    storageFile = storage;

    readEntries();
  }

  private synchronized void readEntries() throws IOException
  {
    DataInputStream iStream = new DataInputStream(new FileInputStream(storageFile));
    // The index has no count, so reading stops only on EOFException; a file cut off mid-entry also
    // ends the loop there. Another I/O error leaves the method, with the file closed.
    try {
    while(true) {
      try {
        BufferEntry entry = new BufferEntry();
        entry.read(iStream);
        if(entry.file != null)
          size += entry.size;
        entries.add(entry);
      } catch(EOFException e) {
        break;
      }
    }//end while
    } finally {
      iStream.close();
    }
  }

  public synchronized void createStorage(File storage) throws IOException
  {
    // Gives the index a unique, empty file; the entries in memory are left as they are.
    storageFile = File.createTempFile("constrainedbuffer", null, storage);
  }

  public synchronized void deleteStorage() throws IOException
  {
    for(int i = 0; i < entries.size(); i++) {
      new File(entries.get(i).file).delete();
    }
    entries.clear();
    size = 0;

    if(storageFile != null && storageFile.exists())
      storageFile.delete();
  }

  public synchronized void resetStorage() throws IOException
  {
    deleteStorage();

    // The new index is created in the same directory the old one was in.
    createStorage(storageFile.getParentFile());
  }

  public synchronized long getTimeConstraint()
  {
    return timeConstraint;
  }

  public synchronized void setTimeConstraint(long constraint)
  {
    timeConstraint = constraint;
  }

  public synchronized int getNumberConstraint()
  {
    return numberConstraint;
  }

  public synchronized void setNumberConstraint(int constraint)
  {
    numberConstraint = constraint;
  }

  public synchronized long getSizeConstraint()
  {
    return sizeConstraint;
  }

  public synchronized void setSizeConstraint(long constraint)
  {
    sizeConstraint = constraint;
  }

  // ******  Container operations

  public synchronized void add(Type obj) throws IOException
  {
    // ***** Convert to buffer stream and get size
    ByteArrayOutputStream bOStream = new ByteArrayOutputStream();
    ObjectOutputStream oStream = new ObjectOutputStream(bOStream);
    oStream.writeObject(obj);
    oStream.close();
    byte[] buffer = bOStream.toByteArray();
    // This serialized length is what counts against sizeConstraint, not any in-memory size.
    int bufferSize = buffer.length;
    File parent = storageFile.getParentFile();
    parent.list();
    // The entry file is created now, before eviction, so its unique name is reserved.
    File tempFile = File.createTempFile("bufferentry", null, parent);
    String entryPath = tempFile.getPath();
    BufferEntry entry = new BufferEntry(entryPath, bufferSize, java.lang.System.currentTimeMillis());

    // ***** Check constraints and remove until satisfied
    // Size
    if(size + bufferSize > sizeConstraint) {
      if(sizeListener != null)
        sizeListener.onSizeConstraintViolated();

      // Example: with the 1048576-byte limit, size 1000000 and a 60000-byte object, entries are
      // dropped until the sum fits. An object larger than the limit empties the buffer and is
      // still added.
      while(!entries.isEmpty() && size + bufferSize > sizeConstraint) {
        removeFront();
      }
    }

    // Number
    if(entries.size() == numberConstraint) {
      if(numberListener != null)
        numberListener.onNumberConstraintViolated();

      // Remove an item from the front
      removeFront();
    }

    // Time

    if(!entries.isEmpty() && entry.time - entries.get(0).time > timeConstraint) {
      if(timeListener != null)
        timeListener.onTimeConstraintViolated();

      // Drops entries stamped more than timeConstraint before the new entry; with defaults,
      // anything over 7200000 ms older.
      while(!entries.isEmpty() && entry.time - entries.get(0).time > timeConstraint) {
        removeFront();
      }
    }

    // ***** Add to buffer
    entries.add(entry);
    // The entry file is written after the list and size are updated; the index is saved last.
    size += bufferSize;
    FileOutputStream fo = new FileOutputStream(entryPath);
    fo.write(buffer);
    fo.close();
    saveEntries();
  }

  private synchronized void removeFront()
  {
    BufferEntry entry = entries.remove(0);
    // Keeps size equal to the sum of the remaining entries.
    size -= entry.size;
    File entryFile = new File(entry.file);
    entryFile.delete();
  }

  /** Returns entry by base index */
  public synchronized Type get(int index) throws IOException, ClassNotFoundException
  {
    BufferEntry entry = entries.get(index);
    // Deserializes from the entry's file on every call; index 0 is the oldest entry.
    ObjectInputStream iStream = new ObjectInputStream(new FileInputStream(entry.file));
    Type retValue = (Type) iStream.readObject();
    iStream.close();

    return retValue;
  }

  public synchronized int size()
  {
    return entries.size();
  }

  private synchronized void saveEntries() throws IOException
  {
    // Truncates and rewrites the whole index in list order, in the record format readEntries reads
    // back.
    DataOutputStream oStream = new DataOutputStream(new FileOutputStream(storageFile));
    for(int i = 0; i < entries.size(); i++) {
      entries.get(i).write(oStream);
    }
    oStream.close();
  }

  /**Set the listener to be notified when a time constraint is violated */
  public synchronized void setTimeListener(TimeConstraintViolatedListener listener)
  {
    timeListener = listener;
  }

  public synchronized void setNumberListener(NumberConstraintViolatedListener listener)
  {
    numberListener = listener;
  }

  public synchronized void setSizeListener(SizeConstraintViolatedListener listener)
  {
    sizeListener = listener;
  }

  public synchronized File getStorageFile()
  {
    return storageFile;
  }

  // ******  Listener Interfaces
  public interface TimeConstraintViolatedListener
  {
    void onTimeConstraintViolated();
  }

  public interface NumberConstraintViolatedListener
  {
    void onNumberConstraintViolated();
  }

  public interface SizeConstraintViolatedListener
  {
    void onSizeConstraintViolated();
  }
}
