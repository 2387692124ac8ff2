/*
 * Maps a content URI to a file in the cache directory and hands out a descriptor for it; the type
 * is always text/plain, and query, insert, delete and update do nothing, returning null or 0.
 */
package com.ixdaria.android.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves files of the app's cache directory, read-only, e.g. the debug attachment of a support
 * email: content://<authority>/<file name>.
 */
public class CachedFileProvider extends ContentProvider {

    public static String getAuthority(Context context) {
        // Must match the authority declared for this provider in the manifest, or URIs built with
        // it reach no provider.
        return context.getPackageName() + ".cachedfileprovider";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());

        // The mode argument is never consulted, so a request to write also gets a read-only
        // descriptor; a missing file throws FileNotFoundException.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "text/plain";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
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
