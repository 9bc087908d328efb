package online.seldavia.widget;

import android.content.Context;

import java.io.File;

import org.robolectric.Robolectric;

import stubs.FolderDocumentsProvider;

/** The system's folder picker: registers the documents provider stand-in and hands its tree to the album. */
final class Albums {
    private Albums() {}

    static void pick(Context app, File folder) {
        Robolectric.setupContentProvider(FolderDocumentsProvider.class, FolderDocumentsProvider.AUTHORITY);
        AlbumStore.setTree(app, FolderDocumentsProvider.treeOf(folder));
    }
}
