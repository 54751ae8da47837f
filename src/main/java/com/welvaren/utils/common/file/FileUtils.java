/*
 * Tells whether a path exists on disk; a null or empty path gives false without touching the file
 * system.
 */
package com.welvaren.utils.common.file;

import com.welvaren.utils.Ut;

import java.io.File;

public class FileUtils {

    public static boolean exists(String path) {
        return !Ut.isStringEmpty(path) && new File(path).exists();
    }
}
