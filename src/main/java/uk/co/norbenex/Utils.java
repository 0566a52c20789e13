/*
 * Static helpers for decoding sampled bitmaps from resources, gzip compression in memory, and
 * converting dp to pixels.
 */
package uk.co.norbenex;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class Utils
{
	/**
	 * Returns 1 when the image already fits or when either requested size is 0. Example: 4000x3000
	 * with 500x500 requested halves to 2000 and 1500; dividing by 1 and then 2 still leaves both
	 * at or above 500, so the factor reaches 4, where 375 < 500 stops the loop and 4 is returned.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		// Raw height and width of image
		final int height = options.outHeight;
		final int width  = options.outWidth;

		int inSampleSize = 1;


		if ((height > reqHeight || width > reqWidth) && (reqHeight != 0 && reqWidth != 0))
		{

			// Half of each dimension
			final int heightRatio = height / 2;
			final int widthRatio  = width  / 2;

			// Largest power of two that keeps both halved dimensions at least
			// the requested height and width.
			while((heightRatio / inSampleSize) >= reqHeight && (widthRatio / inSampleSize) >= reqWidth)
				inSampleSize *= 2;
		}

		return inSampleSize;
	}

	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight)
	{
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass only fills outWidth and outHeight, so the factor can be worked out
		// before the full bitmap is decoded.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeResource(res, resId, options);
	}

	@SuppressWarnings("unused")
	public static byte[] gzip(byte[] bytes) throws IOException
	{
		GZIPOutputStream gzipOutputStream = null;
		try
		{
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
			gzipOutputStream.write(bytes);
			gzipOutputStream.flush();
			// Closing before toByteArray writes the gzip trailer; the second close in finally then
			// has nothing left to write, and its exceptions are ignored.
			gzipOutputStream.close();
			return byteArrayOutputStream.toByteArray();
		}
		finally
		{
			if(gzipOutputStream != null)
			{
				try
				{
					gzipOutputStream.close();
				} catch(Exception ex) { }
			}
		}
	}

	public static float dpToPixels(Resources resources, float dp)
	{
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		// Uses the screen's measured vertical dpi over the 160 dpi baseline; at 320 ydpi, 10 dp
		// gives 20 px.
		return (displayMetrics.ydpi / (float) DisplayMetrics.DENSITY_DEFAULT) * dp;
	}
}
