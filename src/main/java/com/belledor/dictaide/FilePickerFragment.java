/*
 * Limits the picker's listing to directories and to files whose lowercased path ends in .tar.gz or
 * .tar.bz2.
 */
package com.belledor.dictaide;

import android.support.annotation.NonNull;

import java.io.File;

public class FilePickerFragment extends com.nononsenseapps.filepicker.FilePickerFragment {
    private static final String[] EXTENSIONS = {".tar.gz", ".tar.bz2"};

    private String getExtension(@NonNull File file) {
        String path = file.getPath();
        int i = path.lastIndexOf(".");
        if (i < 0)
            return null;
        else
            return path.substring(i);
    }

    @Override
    protected boolean isItemVisible(final File file) {
        // Archive files are matched only in the two file-picking modes.
        if ((!isDir(file)) && (mode == MODE_FILE || mode == MODE_FILE_AND_DIR)) {
            String lowercasePath = file.getPath().toLowerCase();
            for (String extension : EXTENSIONS) {
                if (lowercasePath.endsWith(extension)) {
                    return true;
                }
            }
        }
        // Directories are always listed, while any file that did not match above falls through to
        // false.
        return isDir(file);
    }
}
