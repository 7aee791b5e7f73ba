/*
 * File helpers for external storage: checking that it is writable, creating directories, and
 * turning a bitmap into a smaller, rotated JPEG. scaleRotateAndSaveBitmap builds one matrix for
 * scale and rotation and lets Bitmap.createBitmap render it. It then writes the copy, reports its
 * real dimensions and size, and frees the copy but never the caller's bitmap.
 */
package com.dradatro.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

	private static final int JPEG_QUALITY = 90;
	
	
	/**
	 * @return whether the external storage (SD card) is mounted and writable
	 */
	public static boolean isSDCardWriteable()
	{
		// Only MEDIA_MOUNTED counts; MEDIA_MOUNTED_READ_ONLY and every other state give false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	
	/**
	 * Creates the directory and any missing parent directories.
	 * 
	 * @throws IOException if the directory does not exist and can't be created
	 */
	public static void mkDir(String path) throws IOException
	{
		File dir = new File(path);
		// An existing directory is no error; if the path is an existing file, mkdirs returns false
		// and this throws.
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("Can't create directory " + path);
	}
	
	
	/**
	 * Scales the bitmap down to fit into width x height, keeping its aspect ratio (a smaller
	 * bitmap is not enlarged), then rotates it clockwise by angle degrees and saves it as a JPEG
	 * file. The bitmap passed in is left as it is.
	 * 
	 * @param filePathAndName the file to write
	 * @param width the largest width before rotating
	 * @param height the largest height before rotating
	 * @param angle clockwise rotation in degrees, e.g. 90 for a photo taken in portrait
	 * @return { width, height, file size in bytes } of the saved image, e.g. { 600, 800, 61234 }
	 * for an 800x600 photo rotated by 90 degrees
	 * @throws IOException if the file can't be written
	 */
	public static int[] scaleRotateAndSaveBitmap(String filePathAndName, Bitmap bitmap, int width, int height, int angle) throws IOException
	{
		// E.g. 1600x1200 into 800x800 gives min(0.5, 0.67) = 0.5, so 800x600; the outer min with 1
		// leaves a 400x300 bitmap at full size.
		float scale = Math.min(1f, Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()));
		
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		// Scaling comes before rotating, so width and height limit the unrotated image; a 90
		// degree turn then swaps the saved dimensions.
		matrix.postRotate(angle);
		Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		
		try
		{
			FileOutputStream out = new FileOutputStream(filePathAndName);
			try
			{
				if (!result.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out))
					throw new IOException("Can't write JPEG " + filePathAndName);
			}
			finally
			{
				// The stream is closed before the length is read below, so the size counts every
				// byte written.
				out.close();
			}
			return new int[] { result.getWidth(), result.getHeight(), (int) new File(filePathAndName).length() };
		}
		finally
		{
			// createBitmap returns the bitmap itself when there is nothing to scale or rotate
			if (result != bitmap)
				result.recycle();
		}
	}
	
}
