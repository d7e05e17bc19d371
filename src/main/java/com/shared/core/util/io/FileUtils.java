package com.shared.core.util.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.zenritec.rave.ife.utils.StreamUtils;

/**
 * File helpers.
 */
public class FileUtils {

    /**
     * Deletes a file or a directory with all it holds; true when nothing is left of it.
     */
    public static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete() || !file.exists();
    }

    public static String readToString(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return StreamUtils.readToString(in);
        }
    }
}
