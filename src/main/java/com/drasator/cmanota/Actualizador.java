/*
 * Updates the app from its own web host. comprobar downloads the newest APK from URL_APK into
 * ApkProvider's file on a worker thread, records in ultimaOk whether the server was reached, and
 * runs the caller's Runnable on the main thread. hayNueva reads the downloaded file's package and
 * version code, so no server API is needed for the version. ofrecer asks the user and hands the
 * file to the system installer through ApkProvider's content URI.
 */
package com.drasator.cmanota;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Actualización de la app: baja la última APK y se la da al instalador. */
final class Actualizador {
    private Actualizador() {}

    /** La última APK publicada, en la misma web que Lecturas.URL_SUBIR. */
    static String URL_APK = "https://web.example/CManager/anota/cmanota.apk";

    /** La última comprobación llegó al servidor (y, si tocaba, bajó la APK). */
    static volatile boolean ultimaOk;

    private static final Handler H = new Handler(Looper.getMainLooper());

    /**
     * @param bajar los dos llamadores piden bajarla: siempre se baja a ApkProvider.fichero
     * @param luego se llama en el hilo principal al terminar, haya ido bien o mal
     */
    static void comprobar(Activity a, boolean bajar, Runnable luego) {
        File f = ApkProvider.fichero(a);
        new Thread(() -> {
            boolean ok = false;
            // Se baja a un temporal y se renombra, así nunca queda media APK con el nombre bueno.
            File tmp = new File(f.getPath() + ".tmp");
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(URL_APK).openConnection();
                con.setConnectTimeout(15000);
                con.setReadTimeout(30000);
                if (con.getResponseCode() == 200) {
                    try (InputStream in = con.getInputStream(); OutputStream o = new FileOutputStream(tmp)) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
                    }
                    if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f); }
                    ok = f.exists();
                }
                con.disconnect();
            } catch (Exception e) {
                tmp.delete();
            }
            ultimaOk = ok;
            if (luego != null) H.post(luego);
        }, "actualizador").start();
    }

    /** La APK bajada, si es de esta app y más nueva que la instalada; si no, null. */
    private static PackageInfo nueva(Activity a) {
        File f = ApkProvider.fichero(a);
        if (!f.exists()) return null;
        PackageInfo pi = a.getPackageManager().getPackageArchiveInfo(f.getPath(), 0);
        return pi != null && a.getPackageName().equals(pi.packageName)
                && pi.getLongVersionCode() > BuildConfig.VERSION_CODE ? pi : null;
    }

    static boolean hayNueva(Activity a) { return nueva(a) != null; }

    /** Ofrece instalar la versión bajada. */
    static void ofrecer(Activity a) {
        PackageInfo pi = nueva(a);
        // Obligatoria's callback does not look at the activity, so the check is made here.
        if (pi == null || a.isFinishing() || a.isDestroyed()) return;
        new AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Versión nueva")
                .setMessage("Hay una versión nueva (" + pi.versionName + "). ¿Instalarla?")
                .setNegativeButton("Ahora no", null)
                .setPositiveButton("Instalar", (d, w) -> {
                    // The installer reads the file through ApkProvider, so it needs the read grant.
                    Intent i = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(ApkProvider.uri(a), "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    try { a.startActivity(i); }
                    catch (Exception e) { Ui.aviso(a, "No se puede instalar", "Este móvil no tiene instalador de aplicaciones."); }
                })
                .show();
    }
}
