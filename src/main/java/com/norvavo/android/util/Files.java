package com.norvavo.android.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A class of static utility functions for performing relevant file actions. */
public final class Files {

  /** Don't instantiate. */
  private Files() {
  }

  /**
   * Reads all lines from an {@link java.io.InputStream} into an array of strings. Closes the input
   * stream after all contents have been read.
   *
   * @param input The input stream to read from.
   * @return An array of all lines from the given stream, or <code>null</code> on I/O error.
   */
  public static String[] readLines(InputStream input) {
    BufferedReader bufferedReader = null;
    List<String> lines = new ArrayList<String>();
    try {
      // Decodes with the platform default charset.
      bufferedReader = new BufferedReader(new InputStreamReader(new DataInputStream(input)), 1024);
      String singleLine;
      while ((singleLine = bufferedReader.readLine()) != null) {
        lines.add(singleLine);
      }
    } catch (IOException e) {
      // ignored
      return null;
    } finally {
      try {
        if (bufferedReader != null) {
          bufferedReader.close();
        }
      } catch (IOException e) {
      }
    }
    // An empty stream gives an empty array, not null.
    return lines.toArray(new String[lines.size()]);
  }

  public static String[] readLines(File file) {
    if (file == null) {
      throw new IllegalArgumentException("File must not be null.");
    }
    try {
      return readLines(new FileInputStream(file));
    } catch (FileNotFoundException e) {
      return null;
    }
  }

  /**
   * Read an entire file if offset = 0 and a portion of file located after offset location
   * 
   * @param file the file to read
   * @param offset location for start reading position
   * @return the read contents, or <code>null</code> on I/O error
   */
  public static String readFile(File file, long offset) {
    if (file == null) {
      throw new IllegalArgumentException("File must not be null.");
    }
    StringBuilder stringBuilder = new StringBuilder();
    BufferedReader bufferedReader = null;
    try {
      char[] buf = new char[1024];
      bufferedReader = new BufferedReader(new FileReader(file), buf.length);
      // The offset counts characters, not bytes, and skip may skip fewer than asked.
      bufferedReader.skip(offset);
      int readChars;
      // Loops until read returns -1; a read of zero characters just appends nothing.
      while ((readChars = bufferedReader.read(buf)) >= 0) {
        stringBuilder.append(String.valueOf(buf, 0, readChars));
      }
    } catch (IOException e) {
      // ignored
      return null;
    } finally {
      try {
        if (bufferedReader != null) {
          bufferedReader.close();
        }
      } catch (IOException e) {
      }
    }
    return stringBuilder.toString();
  }

  /**
   * Tries to read sufficient bytes from the given input stream to fill the target array. If
   * end-of-stream has been reached without having gathered enough bytes to fill the array,
   * <code>false</code> is returned.
   *
   * @param stream The stream to read from.
   * @param target The array to read into.
   * @return <code>true</code>, if reading has been successful, otherwise <code>false</code>.
   * @throws IOException in case of I/O error.
   */
  public static boolean read(InputStream stream, byte[] target) throws IOException {
    if (stream == null) {
      throw new IllegalArgumentException("Stream must not be null");
    }
    if (target == null) {
      throw new IllegalArgumentException("Target array must not be null");
    }
    // Keeps reading because a single read may return fewer bytes than requested.
    for (int offset = 0; offset < target.length;) {
      int count = stream.read(target, offset, target.length - offset);
      if (count < 0) {
        return false;
      }
      offset += count;
    }
    return true;
  }

  /**
   * Reads all available bytes from an input stream into a single string.
   *
   * @param stream The stream to read from.
   * @return A string consisting of the read bytes.
   *          Returns <code>null</code>, if an exception happens while reading the stream.
   */
  public static String readAll(InputStream stream) {
    if (stream == null) {
      throw new IllegalArgumentException("Stream must not be null");
    }
    StringBuilder sb = new StringBuilder();
    byte[] b = new byte[256];
    int count;
    try {
      while ((count = stream.read(b)) >= 0) {
        // Each chunk is decoded on its own with the default charset, so a multibyte character
        // split across two chunks is garbled.
        sb.append(new String(b, 0, count));
      }
    } catch (IOException e) {
      // ignored
      return null;
    }
    return sb.toString();
  }

  /**
   * Reads all available bytes from an input stream into a single byte array.
   *
   * @param stream The stream to read from.
   * @return A byte array containing the read bytes data.
   */
  public static byte[] readAllBytes(InputStream stream) {
    if (stream == null) {
      throw new IllegalArgumentException("Strram must not be null");
    }
    ByteArrayOutputStream output = new ByteArrayOutputStream(256);
    copyStream(stream, output);
    return output.toByteArray();
  }

  /**
   * Reads all data from the given input stream and writes them the given output stream.
   *
   * @param input The stream to read data from.
   * @param output The stream to write data to.
   */
  public static void copyStream(InputStream input, OutputStream output) {
    if (input == null) {
      throw new IllegalArgumentException("Input stream must not be null");
    }
    if (output == null) {
      throw new IllegalArgumentException("Output stream must not be null");
    }
    byte[] buffer = new byte[256];
    int count;
    try {
      // An IOException stops copying silently; output keeps what was written before it.
      while ((count = input.read(buffer)) >= 0) {
        output.write(buffer, 0, count);
      }
    } catch (IOException e) {
      // ignored; just write whatever is available
    }
  }

  /**
   * Reads an entire map from the given stream. The stream must be formatted in lines,
   * with one <code>key:value</code> entry per line (lines without a colon are ignored).
   * 
   * @param stream The stream to read from.
   * @return A map representing the entries read from the stream.
   */
  public static Map<String, String> readMap(InputStream stream) {
    Map<String, String> res = new HashMap<String, String>();
    String[] lines = readLines(stream);
    // readLines returns null on I/O error, which makes this loop throw NullPointerException.
    for (String line : lines) {
      // Only the first colon splits, so "a:b:c" maps "a" to "b:c".
      String[] splitted = line.split(":", 2);
      if (splitted.length < 2) {
        continue;
      }
      for (int i = 0; i < splitted.length; i++) {
        splitted[i] = splitted[i].trim();
      }
      res.put(splitted[0], splitted[1]);
    }
    return res;
  }

  /**
   * @param file the file to read the map from
   * @return null if file does not exist.
   */
  public static Map<String, String> readMap(File file) {
    try {
      return readMap(new FileInputStream(file));
    } catch (FileNotFoundException e) {
      return null;
    }
  }

  /**
   * Returns the extension of the given filename path, including the dot.
   * If the name does not have a dot, <code>""</code> is returned. Returns <code>null</code>,
   * if file is <code>null</code>.
   */
  public static String getExtension(String path) {
    if (path == null) {
      return null;
    }
    // The last dot anywhere in the path counts, including one in a directory name.
    int lastDot = path.lastIndexOf('.');
    if (lastDot == -1) {
      return "";
    }
    return path.substring(lastDot);
  }

  /**
   * Returns the filename without the extension of the given filename path. If the name does not
   * have a dot, then the path itself is returned. Returns <code>null</code>, if file is
   * <code>null</code>.
   */
  public static String getBaseName(String path) {
    if (path == null) {
      return null;
    }
    int lastDot = path.lastIndexOf('.');
    if (lastDot == -1) {
      return path;
    }
    return path.substring(0, lastDot);
  }

  /**
   * Creates a copy of a given file.
   * 
   * @param sourceFile the source file (has to exist)
   * @param destFile the new file target (will created, if it does not exist)
   * @throws IOException
   */
  public static void copyFile(File sourceFile, File destFile) throws IOException {
    // Fails with an IOException when the destination is missing and cannot be created.
    if (!destFile.exists() && !destFile.createNewFile()) {
      throw new IOException();
    }
    FileInputStream source = null;
    FileOutputStream destination = null;
    try {
      source = new FileInputStream(sourceFile);
      FileChannel sourceChannel = source.getChannel();
      destination = new FileOutputStream(destFile);
      // One transferFrom call copies at most what the channel moves at once; it may copy less than
      // the full size.
      destination.getChannel().transferFrom(sourceChannel, 0, sourceChannel.size());
    } finally {
      if (source != null) {
        source.close();
      }
      if (destination != null) {
        destination.close();
      }
    }
  }

  /**
   * Creates a random filename, based on the given arguments
   * @param prefix the prefix for the file name
   * @param extension the extension of the file
   * @return the desired filename
   */
  public static String getRandomName(String prefix, String extension) {
    // Null prefix or extension become empty strings so the concatenation never contains "null".
    prefix = prefix == null ? "" : prefix;
    extension = extension == null ? "" : extension;

    return prefix + Strings.randomString() + extension;
  }
}
