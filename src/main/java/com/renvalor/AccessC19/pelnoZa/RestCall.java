/*
 * Starts the REST download and badge-send tasks, and offers two file helpers: copying a stream
 * into a file and extracting a zip archive. Each entry point hands its strings to a new task's
 * execute call. The helpers work on streams and files the caller supplies and throw IOException
 * when they fail.
 */
package com.renvalor.AccessC19.pelnoZa;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RestCall {

    /**
     * A 4 KB read buffer for copyInputStreamToFile; unzip uses its own 8 KB buffer.
     */
    private static final int BUFFER_SIZE = 4 * 1024;

    public static void downloadFromServer(String server, String user, String password, String localFile, String suffix, String term_id) {
        // Passes server, user, password, suffix and term_id to the task in that order, with suffix
        // carrying the REST path.
        new downloadRestTask().execute(server, user, password, suffix, term_id);
    }

    public static void sendToServer(String server, String user, String password, String code, String path) {
        new sendBadgeRestTask().execute(server, user, password, code, path);
    }

    /**
     * The output file is truncated first and is closed even if a read fails. The input stream is
     * left open for the caller to close.
     */
    public static void copyInputStreamToFile(InputStream inputStream, File file)
            throws IOException {

        // append = false
        try (FileOutputStream outputStream = new FileOutputStream(file, false)) {
            int read;
            byte[] bytes = new byte[BUFFER_SIZE];
            while ((read = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }
        }

    }

    /**
     * Extracts the zip archive into the destination directory.
     */
    public static void unzip(File archive, File destination) throws IOException {

        ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(archive)));
        ZipEntry zipEntry = null;
        final byte[] BUFFER = new byte[8192];
        try {
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                File file = new File(destination, zipEntry.getName());
                File dir = zipEntry.isDirectory() ? file : file.getParentFile();

                // entries must stay inside the destination directory
                String destinationPath = destination.getCanonicalPath();
                String filePath = file.getCanonicalPath();
                // Canonical paths resolve ".." and links. With destination /d, the entry
                // "sub/a.txt" becomes /d/sub/a.txt and passes, while "../x" becomes /x and throws.
                // The added separator stops a sibling path such as /d2/x from passing the prefix
                // test. Entries written before a throw stay on disk.
                if (!filePath.equals(destinationPath) && !filePath.startsWith(destinationPath + File.separator))
                    throw new SecurityException("Stop zippando: " + zipEntry.getName());
                // Creates missing parent folders, so a file entry may come before the entry for
                // its directory.
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());

                if (zipEntry.isDirectory())
                    continue;

                // An existing file at this path is overwritten.
                FileOutputStream fout = new FileOutputStream(file);
                try {
                    int count;
                    while ((count = zipInputStream.read(BUFFER)) != -1) {
                        fout.write(BUFFER, 0, count);
                    }
                } finally {
                    fout.close();
                }
            }
        } finally {
            zipInputStream.close();
        }

    }
}
