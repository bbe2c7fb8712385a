/*
 * Extracts each entry of a zip archive under a target folder, creating folders as needed and
 * copying each file through an 8 KB buffer. unpackZip takes the folder and the archive path as
 * arguments. It returns true once all entries are written and passes on any IOException.
 */
package com.dornevia.whitebox.core.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip file into a folder
 */
public class DecompressFile {

    private final String zipFile;
    private final String location;

    public DecompressFile(String zipFile, String location) {
        this.zipFile = zipFile;
        this.location = location;
    }

    public boolean unpackZip(String path, String zipName) throws IOException {
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipName));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                File out = new File(path, ze.getName());
                if (ze.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // The parent folders are made here for files whose folder entry is missing from
                // the archive or comes after them.
                out.getParentFile().mkdirs();
                FileOutputStream fout = new FileOutputStream(out);
                int count;
                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }
                fout.close();
                zis.closeEntry();
            }
        } finally {
            // The finally block closes the archive stream whether extraction ends normally or with
            // an exception.
            zis.close();
        }
        return true;
    }
}
