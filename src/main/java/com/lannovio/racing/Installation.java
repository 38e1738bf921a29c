package com.lannovio.racing;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Id of this installation of the app. It is made at random the first time and kept in the files
 * directory, so it stays the same until the app's data is cleared.
 */
class Installation {
	private static final String INSTALLATION = "INSTALLATION";

	static synchronized String id(Context context) {
		File installation = new File(context.getFilesDir(), INSTALLATION);
		try {
			if (!installation.exists()) {
				FileOutputStream out = new FileOutputStream(installation);
				out.write(UUID.randomUUID().toString().getBytes());
				out.close();
			}
			FileInputStream in = new FileInputStream(installation);
			byte[] bytes = new byte[(int)installation.length()];
			new DataInputStream(in).readFully(bytes);
			in.close();
			return new String(bytes);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
