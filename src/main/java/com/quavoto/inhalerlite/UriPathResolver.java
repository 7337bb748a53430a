package com.quavoto.inhalerlite;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns a shared or picked content URI into the path of the file behind it, which the uploader
 * reads. file: URIs give their path; document URIs of the external storage, downloads and media
 * providers are mapped to their file; other content URIs are asked for their _data column.
 * Returns null when no file path can be found.
 */
public class UriPathResolver {

	public static String getFilePath(Context context, Uri uri) {
		if (uri == null)
			return null;
		if ("file".equalsIgnoreCase(uri.getScheme()))
			return uri.getPath();
		try {
			if (DocumentsContract.isDocumentUri(context, uri)) {
				String documentId = DocumentsContract.getDocumentId(uri);
				String authority = uri.getAuthority();
				if ("com.android.externalstorage.documents".equals(authority)) {
					// "primary:DCIM/photo.jpg"
					String[] split = documentId.split(":", 2);
					if ("primary".equalsIgnoreCase(split[0]) && split.length > 1)
						return Environment.getExternalStorageDirectory() + "/" + split[1];
				} else if ("com.android.providers.downloads.documents".equals(authority)) {
					if (documentId.startsWith("raw:"))
						return documentId.substring(4);
					Uri contentUri = ContentUris.withAppendedId(
							Uri.parse("content://downloads/public_downloads"), Long.parseLong(documentId));
					return getDataColumn(context, contentUri, null, null);
				} else if ("com.android.providers.media.documents".equals(authority)) {
					// "image:42"
					String[] split = documentId.split(":", 2);
					Uri contentUri = null;
					if ("image".equals(split[0]))
						contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					else if ("video".equals(split[0]))
						contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
					else if ("audio".equals(split[0]))
						contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					if (contentUri != null && split.length > 1)
						return getDataColumn(context, contentUri, "_id=?", new String[] { split[1] });
				}
				return null;
			}
			if ("content".equalsIgnoreCase(uri.getScheme()))
				return getDataColumn(context, uri, null, null);
		} catch (Exception ex) {
			Utils.logError("Can't resolve " + uri + ": " + ex.getMessage());
		}
		return null;
	}

	/**
	 * The _data column of the first row the query returns, or null.
	 */
	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA },
					selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (index >= 0)
					return cursor.getString(index);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}
}
