/*
 * Resolves each content URI to a file, by its last path segment, inside the cache's share folder
 * and returns a read-only descriptor for it. Nothing is set up at creation. Every other provider
 * operation does nothing, so opening a shared file is all this provider offers.
 */
package com.lanvotro.port;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the files that MainActivity.shareFile writes into the cache's "share" folder, read-only,
 * as content://com.lanvotro.port.share/<file>, to the app that the share was granted to.
 */
public class ShareProvider extends ContentProvider {

    /**
     * Paths are resolved from getContext() on every call, so there is nothing to prepare here.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is never consulted. A name with no file behind it makes open throw
        // FileNotFoundException, which is what a reader gets once a share has been replaced.
        File file = new File(new File(getContext().getCacheDir(), "share"), uri.getLastPathSegment());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
