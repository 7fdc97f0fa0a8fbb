/*
 * Gives each app installation a stable ID, kept in a file in the app's files directory. The first
 * call creates a random UUID if the file is missing, then reads the file back. After that the ID
 * is served from a static cache. All file access goes through a replaceable FileStore, and
 * replacing it also clears the cache.
 */
package com.pelviza.dimensions.enterprise.installation;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Global installation ID handler.
 */
public class InstallationId {
    final static String FILE_NAME = "WFDInstallation";
    /**
     * Stays null until getOrCreateId reads the file successfully. After a failure it stays null,
     * so the next call tries again.
     */
    static String cachedId;
    /**
     * A static default that setStore can replace.
     */
    static FileStore store = new DefaultFileStore();

    public static interface FileStore {
        File getFile(Context context);

        boolean writeText(File file, String text) throws IOException;

        RandomAccessFile openReader(File file) throws FileNotFoundException;

        FileOutputStream openWriter(File file) throws FileNotFoundException;

        String readText(File file) throws IOException;

        boolean exists(File file);

        boolean readFully(RandomAccessFile reader, byte[] bytes) throws IOException;
    }

    public static class DefaultFileStore implements FileStore {

        @Override
        public File getFile(Context context) {
            return new File(context.getFilesDir(), FILE_NAME);
        }

        @Override
        public boolean writeText(File file, String text) throws IOException {
            try (FileOutputStream out = openWriter(file)) {
                // Writes with the platform default charset, the same one readText uses to decode,
                // so the ID makes the round trip unchanged. The stream isn't opened in append
                // mode, so any earlier content is overwritten.
                out.write(text.getBytes());
            }
            return true;
        }

        @Override
        public RandomAccessFile openReader(File file) throws FileNotFoundException {
            return new RandomAccessFile(file, "r");
        }

        @Override
        public FileOutputStream openWriter(File file) throws FileNotFoundException {
            return new FileOutputStream(file);
        }

        @Override
        public String readText(File file) throws IOException {
            try (RandomAccessFile f = openReader(file)) {
                // The buffer is sized to the whole file, cast to int. readFully then fills it
                // exactly or throws EOFException.
                byte[] bytes = new byte[(int) f.length()];
                readFully(f, bytes);
                return new String(bytes);
            }
        }

        @Override
        public boolean exists(File file) {
            return file.exists();
        }

        @Override
        public boolean readFully(RandomAccessFile reader, byte[] bytes) throws IOException {
            // A null reader is skipped. Either way it returns true.
            if (reader != null)
                reader.readFully(bytes);
            return true;
        }
    }

    /**
     * Clears the cached ID, so the next call reads it through the new store.
     */
    public static void setStore(FileStore store) {
        InstallationId.store = store;
        cachedId = null;
    }

    public static FileStore getStore() {
        return store;
    }

    /**
     * If cached id is null
     * - Check if an installation file exists.
     * - If it does, return the value from the file.
     * - If not, generate a new installation id and store it to the file
     * return the installation id
     * @param context Android context for file access
     * @return current installation id
     */
    public synchronized static String getOrCreateId(Context context) {
        // The method is synchronized on the class, so two first calls can't both create and write
        // different IDs.
        if (cachedId == null) {
            File file = store.getFile(context);

            try {
                // Only a missing file causes a new ID. If the file exists, whatever it contains is
                // returned.
                if (!store.exists(file)) {
                    String id = UUID.randomUUID().toString();
                    writeId(file, id);
                }
                // The ID is read back even just after it was written, so the returned value always
                // matches the file.
                cachedId = readId(file);
            } catch (Exception e) {
                // Any exception is wrapped as InstallationException, and the cached ID is left
                // unset.
                throw new InstallationException(e);
            }
        }

        return cachedId;
    }

    private static String readId(File installationFile) throws IOException {
        return store.readText(installationFile);
    }

    private static void writeId(File installationFile, String id) throws IOException {
        store.writeText(installationFile, id);
    }
}
