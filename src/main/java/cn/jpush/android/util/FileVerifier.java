package cn.jpush.android.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public final class FileVerifier {

	private FileVerifier() {
	}

	/** Writes the bytes to the path, making its folders first; whether the whole file was written. */
	public static boolean writeFile(String path, byte[] data, Context context) {
		File file = new File(path);
		File dir = file.getParentFile();
		// Gives up only when the folder is missing and cannot be made; a bare file name has no
		// parent to make.
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			return false;
		}
		FileOutputStream out = null;
		try {
			// An existing file at the path is truncated before the new bytes are written.
			out = new FileOutputStream(file);
			out.write(data);
			return true;
		} catch (IOException e) {
			Logger.logException();
			return false;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/** The stream's lines; the stream is closed. */
	public static List<String> readLines(InputStream in) {
		List<String> lines = new ArrayList<String>();
		// Lines are decoded with the platform's default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		try {
			for (String line; (line = reader.readLine()) != null;) {
				lines.add(line);
			}
		} catch (IOException e) {
			// On a read error the lines read so far are still returned.
			Logger.logException();
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
			}
		}
		return lines;
	}

	/** A URL or path reduced to its last segment, to name a local file. */
	public static String normalizeName(String name) {
		return name.substring(name.lastIndexOf('/') + 1);
	}
}
