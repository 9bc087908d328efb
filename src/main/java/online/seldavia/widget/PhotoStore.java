/*
 * Keeps imported images as files in a photos directory under the app's private files dir.
 * importUri copies a content URI's bytes into a new file named from the current time in
 * milliseconds, and list, count, randomPick and clear all go through list. list sorts names in
 * reverse order and drops subdirectories and empty files, so those are never counted, picked or
 * deleted.
 */
package online.seldavia.widget;

import android.content.Context;
import android.net.Uri;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

final class PhotoStore {
    private static final Random RANDOM = new Random();

    private PhotoStore() {}

    static File dir(Context context) {
        File dir = new File(context.getFilesDir(), "photos");
        if (!dir.exists()) {
            // The mkdirs result is not checked; if the directory cannot be made, listFiles returns
            // null and list yields an empty list.
            dir.mkdirs();
        }
        return dir;
    }

    static List<File> list(Context context) {
        List<File> files = new ArrayList<>();
        File dir = dir(context);
        File[] raw = dir.listFiles();
        if (raw == null) {
            return files;
        }
        // Reverse name order; names embed the import time in milliseconds, so with equal digit
        // counts the newest import comes first.
        Arrays.sort(raw, (first, second) -> second.getName().compareTo(first.getName()));
        for (File file : raw) {
            if (file.isFile() && file.length() > 0) {
                files.add(file);
            }
        }
        return files;
    }

    static int count(Context context) {
        return list(context).size();
    }

    static File randomPick(Context context) {
        List<File> files = list(context);
        if (files.isEmpty()) {
            return null;
        }
        // Uniform random choice among non-empty files; null when there are none.
        return files.get(RANDOM.nextInt(files.size()));
    }

    static boolean importUri(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }
        // The random part is zero-padded to three digits, e.g. 7 becomes "007", and the extension
        // is always .jpg whatever the source format.
        String name = String.format(
                Locale.US,
                "photo-%d-%03d.jpg",
                System.currentTimeMillis(),
                RANDOM.nextInt(1000)
        );
        File target = new File(dir(context), name);
        InputStream input = null;
        java.io.OutputStream output = null;
        try {
            input = context.getContentResolver().openInputStream(uri);
            if (input == null) {
                return false;
            }
            output = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
            output.flush();
            // A source that yields no bytes leaves no file behind and counts as a failure.
            if (target.length() == 0) {
                //noinspection ResultOfMethodCallIgnored
                target.delete();
                return false;
            }
            return true;
        } catch (Exception e) {
            // Any failure deletes the partial file, so list never sees a half-copied image.
            try {
                //noinspection ResultOfMethodCallIgnored
                target.delete();
            } catch (Throwable ignored) {
            }
            return false;
        } finally {
            closeQuietly(input);
            closeQuietly(output);
        }
    }

    /**
     * Counts only files that were actually deleted, from the non-empty files list returns.
     */
    static int clear(Context context) {
        int deleted = 0;
        for (File file : list(context)) {
            if (file.delete()) {
                deleted += 1;
            }
        }
        return deleted;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
