/*
 * Creates a file or a directory tree on disk and raises SearchRuntimeException whenever the result
 * is not what the caller expects.
 */
package com.weldero.search.index;

import com.weldero.search.exceptions.SearchRuntimeException;

import java.io.File;
import java.io.IOException;

public class IndexUtils {

    public static void createNewFile(String fileName) {
        try {
            // createNewFile returns false instead of throwing when the file is already there, so
            // that case is raised here as an error.
            boolean success = (new File(fileName)).createNewFile();
            if (!success) {
                throw new SearchRuntimeException("File unexpectedly exists " + fileName, 1);
            }
        }
        catch (IOException err) {
            throw new SearchRuntimeException("Unexpected I/O error on creation of" + fileName, err, 1);
        }
    }

    /**
     * Returns quietly if the directory already exists; otherwise mkdirs also creates any missing
     * parent directories.
     */
    public static void ensureDirectoryExists(String dirName) {
        File targetDir = new File(dirName);
        if (targetDir.exists()) {
            if (!targetDir.isDirectory()) {
                throw new SearchRuntimeException("The path exists but is not a directory " + dirName + "");
            }
        } else {
            if (!targetDir.mkdirs()) {
                throw new SearchRuntimeException(
                    "Failed to make directory " + dirName, 1);

            }
        }
    }

}
