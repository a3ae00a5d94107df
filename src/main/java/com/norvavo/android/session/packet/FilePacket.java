package com.norvavo.android.session.packet;

import com.norvavo.android.util.Files;

import java.io.File;

/**
 * Packet backed by a messages file, holding messages each followed by a comma. Its name is the
 * file name ("messages_" plus 32 hex characters) and size() counts bytes.
 */
public class FilePacket implements Packet {

    private final File file;

    public FilePacket(File file) {
        this.file = file;
    }

    @Override
    public boolean delete() {
        // False when the file is missing or cannot be removed.
        return file.delete();
    }

    /**
     * Returns the whole file, or an empty string when it cannot be read.
     */
    @Override
    public String read() {
        String content = Files.readFile(file, 0);
        return content == null ? "" : content;
    }

    @Override
    public String name() {
        // File name only, without its directory.
        return file.getName();
    }

    @Override
    public boolean exists() {
        return file.exists();
    }

    @Override
    public long size() {
        // 0 when the file does not exist.
        return file.length();
    }
}
