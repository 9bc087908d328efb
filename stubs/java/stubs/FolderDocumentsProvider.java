/*
 * Stand-in for the system's document provider behind the folder picker (ACTION_OPEN_DOCUMENT_TREE), which
 * Robolectric does not have. It serves the image files of a folder as documents: a document id is a file's
 * absolute path, a tree URI names a folder, the tree's child-documents URI lists the folder's files (id,
 * MIME type, display name) and a document URI opens the file. Tests register it with Robolectric under
 * AUTHORITY and hand its tree URI back as the picker's result.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

public class FolderDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "stubs.documents";

    /** The tree URI the picker returns for a folder. */
    public static Uri treeOf(File folder) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getAbsolutePath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String[] columns = projection != null ? projection
                : new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME};
        MatrixCursor cursor = new MatrixCursor(columns);
        File[] files = new File(DocumentsContract.getDocumentId(uri)).listFiles();
        if (files == null) return cursor;
        for (File file : files) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (Document.COLUMN_DOCUMENT_ID.equals(columns[i])) row[i] = file.getAbsolutePath();
                else if (Document.COLUMN_MIME_TYPE.equals(columns[i])) row[i] = getType(file);
                else if (Document.COLUMN_DISPLAY_NAME.equals(columns[i])) row[i] = file.getName();
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return getType(new File(DocumentsContract.getDocumentId(uri)));
    }

    private static String getType(File file) {
        if (file.isDirectory()) return Document.MIME_TYPE_DIR;
        String name = file.getName().toLowerCase(Locale.ROOT);
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("read-only");
    }
}
