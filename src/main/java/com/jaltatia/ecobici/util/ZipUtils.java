/*
 * Extracts a zip archive into a folder, creating the folder if needed, writing each file entry
 * through copyStream and making directory entries into folders. Entries are handled in archive
 * order, each closed before the next is fetched.
 */
package com.jaltatia.ecobici.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

	public static void unzip(String zipFile, String location) throws IOException {

		File file = new File(location);
		if (!file.exists()) {
			// mkdir creates only the last path level, so the parent of location must already
			// exist.
			file.mkdir();
		}
		ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFile));
		ZipEntry zipEntry = zipIn.getNextEntry();
		while (zipEntry != null) {
			String filePath = location + File.separator + zipEntry.getName();
			// Skip entries whose names would place them outside the target folder
			if (!new File(filePath).getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator)) {
				zipIn.closeEntry();
				zipEntry = zipIn.getNextEntry();
				continue;
			}
			if (!zipEntry.isDirectory()) {
				// Parent folders are created for each file, so files unpack even without preceding
				// directory entries.
				new File(filePath).getParentFile().mkdirs();
				copyStream(zipIn, filePath);
			} else {
				File dir = new File(filePath);
				// An empty nested folder appears only if its parent entries came earlier in the archive.
				dir.mkdir();
			}
			zipIn.closeEntry();
			zipEntry = zipIn.getNextEntry();
		}
		zipIn.close();
	}

	private static void copyStream(ZipInputStream in, String filePath) throws IOException {
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath));
		byte[] bytesIn = new byte[4096];
		int read = 0;
		// read returns -1 at the end of the current entry, not the whole archive, so only this
		// entry's bytes are copied.
		while ((read = in.read(bytesIn)) != -1) {
			bos.write(bytesIn, 0, read);
		}
		bos.close();
	}
}
