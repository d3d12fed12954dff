/*
 * Serves a single file, the update APK in the app's external Downloads folder, through a content
 * URI built from the package name. openFile hands out a read-only descriptor. query returns its
 * name and size in one row. Insert, update and delete change nothing.
 */
package com.drasator.cmanota;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Le pasa la APK de actualización al instalador por content:// desde getExternalFilesDir. */
public class ApkProvider extends ContentProvider {
    static final String NOMBRE = "cmanota_actualizacion.apk";
    static File fichero(Context c) {
        return new File(c.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), NOMBRE);
    }
    static Uri uri(Context c) {
        // For the installer to reach this provider, the authority has to be the one it is
        // registered under: the package name plus ".apk".
        return Uri.parse("content://" + c.getPackageName() + ".apk/" + NOMBRE);
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact NOMBRE path in mode "r" is opened; anything else throws
        // FileNotFoundException.
        if (!NOMBRE.equals(uri.getLastPathSegment()) || !"r".equals(mode))
            throw new FileNotFoundException();
        return ParcelFileDescriptor.open(fichero(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override
    public Cursor query(Uri uri, String[] proy, String sel, String[] args, String orden) {
        // Una sola fila: nombre y tamaño de la APK.
        File f = fichero(getContext());
        MatrixCursor c = new MatrixCursor(
                new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        // File.length() is 0 when the APK is not there, so the row then reports size 0.
        c.addRow(new Object[]{ NOMBRE, f.length() });
        return c;
    }

    /**
     * Writes through the provider are ignored and report 0 rows.
     */
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
}
