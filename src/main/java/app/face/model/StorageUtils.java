/*
 * File helpers for app storage: the files-dir root, creating a folder, and deleting a folder's
 * entries either all at once or by MD5 content hash.
 */
package app.face.model;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageUtils {

    public static String getStorageRoot(Context context) {
        File dir = context.getFilesDir();
        return dir == null ? null : dir.getAbsolutePath();
    }

    public static void ensureDir(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * @return the paths of the files in dir that could not be deleted
     */
    public static List<String> deleteAll(String dir) {
        List<String> failed = new ArrayList<>();
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File one : files) {
                // File.delete fails on a folder that still has entries, so such a folder is
                // reported, not removed; nothing recurses into it.
                if (!one.delete()) {
                    failed.add(one.getAbsolutePath());
                }
            }
        }
        return failed;
    }

    // deletes the file in dir whose content hash is key
    public static void deleteFile(File dir, String key) {
        File[] files = dir.listFiles();
        if (files != null && key != null) {
            for (File one : files) {
                // Every file whose hash matches is deleted, not only the first; a folder hashes to
                // null and never matches.
                if (key.equals(FileHasher.getFileHash(one.getAbsolutePath()))) {
                    one.delete();
                }
            }
        }
    }
}
