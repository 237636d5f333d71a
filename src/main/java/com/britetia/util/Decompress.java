/*
 * Streams each zip entry to a file under the target folder and creates parent folders as needed.
 * One call to unzip does all the work, and an I/O failure is logged rather than thrown.
 */
package com.britetia.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip file into a folder, keeping the entries' sub-folders. An entry whose path would
 * leave the folder is skipped.
 */
public class Decompress {
    private final File zipFile;
    private final String location;

    public Decompress(Context context, File zipFile, String location) {
        this.zipFile = zipFile;
        this.location = location;
    }

    public void unzip() {
        File root = new File(location);
        try (InputStream fin = new FileInputStream(zipFile); ZipInputStream zin = new ZipInputStream(fin)) {
            // The trailing separator keeps a sibling folder such as vol2 from passing the prefix
            // check for vol.
            String rootPath = root.getCanonicalPath() + File.separator;
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = zin.getNextEntry()) != null) {
                File out = new File(root, entry.getName());
                // Canonical paths resolve "..", so an entry named ../x lands outside the root and
                // is skipped.
                if (!out.getCanonicalPath().startsWith(rootPath)) continue;
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parents are made here because a file entry may come without its folder entry.
                out.getParentFile().mkdirs();
                try (OutputStream fout = new FileOutputStream(out)) {
                    int n;
                    while ((n = zin.read(buffer)) > 0) fout.write(buffer, 0, n);
                }
                zin.closeEntry();
            }
        } catch (IOException e) {
            // Files written before the failure are left in place.
            android.util.Log.e("Decompress", "unzip", e);
        }
    }
}
