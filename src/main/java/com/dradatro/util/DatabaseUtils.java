/*
 * Copies the current user's database file from the app's internal files folder to a file of the
 * same name in its external files folder. Any I/O failure is logged instead of thrown.
 */
package com.dradatro.util;

import android.content.Context;
import android.util.Log;

import com.dradatro.android.logic.GlobalSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseUtils {
	
	public static void copyDataBase(Context context){

		try {
			long currentUserId = GlobalSettings.getInstance(context).getUserId();
			// the app's own folder on the external storage, not the storage that all apps share
			File path = context.getExternalFilesDir(null);
			// The file name includes the user id, so each user's copy stays separate; a repeated
			// copy truncates and rewrites the file.
			File f = new File(path, "db" + currentUserId);
			f.createNewFile();
			OutputStream databaseOutputStream = new FileOutputStream(f);
			InputStream databaseInputStream = new FileInputStream(context.getFilesDir() + "/db" + currentUserId);
			// Transfer bytes from in to out
			byte[] buf = new byte[4096];
			int nBytesRead;
			while ((nBytesRead = databaseInputStream.read(buf)) > 0) {
				databaseOutputStream.write(buf, 0, nBytesRead);
			}
			
			databaseOutputStream.flush();
			databaseOutputStream.close();
			databaseInputStream.close();
		} catch (IOException ioe) {
			Log.e("sportsapp", "Could not copy database: " + ioe.getMessage());
		}
	}
}
