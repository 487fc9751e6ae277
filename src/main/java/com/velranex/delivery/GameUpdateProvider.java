/*
 * Serves one file, read-only, to another app through a content URI. getType and openFile answer
 * only for one fixed path, and every write operation throws. The provider keeps no state and opens
 * the file only when asked, so ready.apk must already be in the app's files directory when the
 * installer reads the URI.
 */
package com.velranex.delivery;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The authority that GameDelivery.install() hands the installer. It serves only
 * verified-update.apk, read-only, from the ready.apk that GameDelivery verified. Nothing is written.
 */
public final class GameUpdateProvider extends ContentProvider {
    /**
     * Compared whole against Uri.getPath(), so any other path gets no type and no file, including
     * the file's real name "/ready.apk".
     */
    private static final String APK = "/verified-update.apk";

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
        return APK.equals(uri.getPath()) ? "application/vnd.android.package-archive" : null;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!APK.equals(uri.getPath())) throw new FileNotFoundException(uri.toString());
        // Opened afresh on each call; if ready.apk is not there, ParcelFileDescriptor.open throws
        // FileNotFoundException to the caller.
        return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), "game-update/ready.apk"),
            ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                  String sortOrder) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
