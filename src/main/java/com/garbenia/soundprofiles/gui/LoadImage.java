/*
 * Loads a contact photo off the UI thread: the background step reads the DATA15 blob of the
 * contacts data row whose _ID is the first parameter and decodes it scaled down toward 30x30. The
 * UI-thread step then shows that bitmap, or a person placeholder when there is none. The image
 * view is held only weakly, so a view that has gone away is skipped.
 */
package com.garbenia.soundprofiles.gui;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.ContactsContract.Data;
import android.widget.ImageView;

import com.garbenia.soundprofiles.R;
import com.garbenia.soundprofiles.common.MyApp;

import java.lang.ref.WeakReference;

class LoadImage extends AsyncTask<String, Void, Bitmap> {
	private WeakReference<ImageView> imageViewReference = null;
	
	public LoadImage(final ImageView imageView) {
		imageViewReference = new WeakReference<ImageView>(imageView);
	}

	@Override
	protected Bitmap doInBackground(final String... params) {
		final String id = params[0];
		Bitmap bm = null;
		if (id != null) {
			final ContentResolver cr = MyApp.getAppCtx().getContentResolver();
			final Cursor cur = cr.query(Data.CONTENT_URI, new String[] { Data.DATA15 }, Data._ID + "=?", 
				new String[] { params[0] }, null);
			// If no row matches or the blob is null, bm stays null.
			if (cur.moveToFirst()) {
				final byte[] data = cur.getBlob(cur.getColumnIndex(Data.DATA15));
				if (data != null)
					bm = loadContactFoto(data, 30, 30);
			}
			cur.close();
		}
		return bm;
	}

	@Override
	protected void onPostExecute(final Bitmap bitmap) {
		if (imageViewReference != null) {
			ImageView imageView = imageViewReference.get();
			if (imageView != null) {
				if (bitmap != null)
					imageView.setImageBitmap(bitmap);
				else
					imageView.setImageResource(R.drawable.ic_action_person);
			}
		}		
	}
	
	private Bitmap loadContactFoto(final byte[] imBytes, final int reqWidth, final int reqHeight) {
		Bitmap foto = null;
		try {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// This pass only fills outWidth and outHeight, and its result is null because no
			// pixels are allocated.
			options.inJustDecodeBounds = true ;
			foto = BitmapFactory.decodeByteArray(imBytes, 0, imBytes.length, options);
			
			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			
			options.inJustDecodeBounds = false;
			foto = BitmapFactory.decodeByteArray(imBytes, 0 , imBytes.length, options);
		}
		catch (final Exception ex) {
			ex.printStackTrace();
		}
		return foto;
	}

	private int calculateInSampleSize(final BitmapFactory.Options options, final int reqWidth, final int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while (((halfHeight / inSampleSize) > reqHeight) && ((halfWidth / inSampleSize) > reqWidth)) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}	
}
