package com.norvavo.android.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Class to represent entries of a ConstrainedBuffer. This class stores the file name, size, and timestamps for each
 * entry. It includes methods to store and retrieve each entry for a buffer.
 */
public class BufferEntry
{
  /**
   * Fields keep these defaults until set by the constructor or read(); a null file marks an entry
   * that was never filled in.
   */
  String file = null;
  int size = -1;
  long time = 0;

  public BufferEntry(String file, int size, long time)
  {
    this.file = file;
    this.size = size;
    this.time = time;
  }

  public BufferEntry()
  {
  }

  /**
   * Write entry to underlying stream
   *
   * @throws IOException
   */
  public void write(DataOutputStream out) throws IOException
  {
    // Field order here must match read(); writeUTF rejects a null file and strings over 65535
    // encoded bytes.
    out.writeUTF(file);
    out.writeInt(size);
    out.writeLong(time);
  }

  /**
   * Read entry from underlying stream.
   *
   * @throws IOException
   */
  public void read(DataInputStream in) throws IOException
  {
    file = in.readUTF();
    size = in.readInt();
    time = in.readLong();
  }
}
