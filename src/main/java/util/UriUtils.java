/*
 * Resolves a Uri to a filesystem path according to its kind. A file Uri gives its own path, and an
 * image document from the media provider is rebuilt as a MediaStore image Uri. Any other content
 * Uri is looked up as it is. Each lookup goes through queryDataColumn, which reads the _data
 * column of the first row.
 */
package util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * The file path behind a picked content Uri (file:, content: with a _data column, and media
 * documents); null when there is none.
 */
public class UriUtils {

    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Checked before the plain content branch, because document Uris also use the content
        // scheme.
        if (DocumentsContract.isDocumentUri(context, uri)
                && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            // Document id is "image:123".
            String[] parts = DocumentsContract.getDocumentId(uri).split(":");
            // Any other document type, or an id without exactly one colon, gives null.
            if (parts.length == 2 && "image".equals(parts[0])) {
                Uri contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        Long.parseLong(parts[1]));
                return queryDataColumn(context, contentUri);
            }
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return queryDataColumn(context, uri);
        }
        return null;
    }

    private static String queryDataColumn(Context context, Uri uri) {
        String column = MediaStore.MediaColumns.DATA;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                // getColumnIndex returns -1 when the provider has no such column.
                return index < 0 ? null : cursor.getString(index);
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }
}
