// Stand-in for the APK expansion zip library (not served): opens a stored (uncompressed) entry
// of a zip as a descriptor over its bytes inside the zip file.
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
    private final File file;

    /**
     * Unlike the library, whose constructor reads the zip's directory and can throw IOException,
     * this stub only keeps the path, so a missing or unreadable file surfaces later as a null
     * descriptor.
     */
    public ZipResourceFile(String zipFileName) {
        file = new File(zipFileName);
    }

    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
        try (ZipFile zip = new ZipFile(file); RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            ZipEntry entry = zip.getEntry(assetPath);
            if (entry == null || entry.getMethod() != ZipEntry.STORED) return null;
            long offset = dataOffset(zip, entry, raf);
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, offset, entry.getSize());
        } catch (IOException e) {
            return null;
        }
    }

    /** The entry's data starts after its local header: 30 bytes plus the name and extra fields. */
    private static long dataOffset(ZipFile zip, ZipEntry wanted, RandomAccessFile raf) throws IOException {
        long localHeader = 0;
        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
            ZipEntry entry = e.nextElement();
            raf.seek(localHeader + 26);
            int nameLength = Short.reverseBytes(raf.readShort()) & 0xffff;
            int extraLength = Short.reverseBytes(raf.readShort()) & 0xffff;
            long data = localHeader + 30 + nameLength + extraLength;
            if (entry.getName().equals(wanted.getName())) return data;
            localHeader = data + entry.getCompressedSize() + ((entry.getMethod() == ZipEntry.DEFLATED && hasDescriptor(raf, localHeader)) ? 16 : 0);
        }
        throw new IOException("entry not found: " + wanted.getName());
    }

    private static boolean hasDescriptor(RandomAccessFile raf, long localHeader) throws IOException {
        raf.seek(localHeader + 6);
        return (Short.reverseBytes(raf.readShort()) & 0x08) != 0;
    }
}
