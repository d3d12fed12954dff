/*
 * Downloads a zipped Spanish speech model on first use and unpacks it into app storage, on a
 * worker thread, behind a modal progress dialog. A marker file written after the last entry is the
 * only sign that the model is ready. A static flag stops downloads from overlapping. The result
 * reaches the caller on the main thread. vocabulario reads the model's word list once it has been
 * unpacked.
 */
package com.drasator.cmanota;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Voz en español (modelo pequeño, se baja la primera vez). */
final class Vosk {
    /**
     * Called on the main thread with true only when the model was fully unpacked and marked ready.
     */
    interface Al { void hecho(boolean ok); }

    static String URL_MODELO =
            "https://alphacephei.com/vosk/models/vosk-model-small-es-0.42.zip";
    /**
     * Set on the calling thread and cleared in the worker's finally block; volatile so the two
     * threads see the same value.
     */
    private static volatile boolean bajando;

    private Vosk() {}

    static File dir(Activity a) { return new File(a.getFilesDir(), "voz-es"); }

    /**
     * Readiness depends only on the marker file, which is created after extraction finishes, so a
     * half-unpacked folder never reads as ready.
     */
    static boolean listo(Activity a) { return new File(dir(a), "listo").exists(); }

    static void bajar(final Activity a, final Al cb) {
        // When the model is already present the callback runs at once, with no dialog and no
        // thread.
        if (listo(a)) { cb.hecho(true); return; }
        // A call made while a download is running returns without ever invoking its callback.
        if (bajando) return;
        bajando = true;
        final ProgressBar pb = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        pb.setMax(100);
        pb.setPadding(Ui.dp(a, 20f), Ui.dp(a, 10f),
                Ui.dp(a, 20f), Ui.dp(a, 10f));
        final AlertDialog dlg = new AlertDialog.Builder(a,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Preparando la voz")
                .setMessage("Solo la primera vez: se descarga la voz en español (unos 40 MB). "
                        + "Después funciona sin cobertura.")
                .setView(pb).setCancelable(false).show();
        // Posting through a main-looper handler keeps progress updates, the dismiss call and the
        // callback off the worker thread.
        final Handler ui = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean ok = false;
            File zipTmp = new File(a.getCacheDir(), "voz-es.zip");
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(URL_MODELO).openConnection();
                con.setConnectTimeout(15000);
                con.setReadTimeout(30000);
                // If the server sends no length this is -1, and the progress bar is left
                // unchanged.
                long total = con.getContentLengthLong();
                try (InputStream in = con.getInputStream();
                     FileOutputStream out = new FileOutputStream(zipTmp)) {
                    byte[] b = new byte[65536];
                    long leid = 0;
                    int n;
                    while ((n = in.read(b)) > 0) {
                        out.write(b, 0, n);
                        leid += n;
                        if (total > 0) {
                            // la descarga ocupa el 90 % de la barra
                            final int pct = (int) (leid * 90 / total);
                            ui.post(() -> pb.setProgress(pct));
                        }
                    }
                }
                File dest = dir(a);
                // Clears any earlier or partly written model before unpacking, so files from a
                // failed run cannot mix with new ones.
                borrar(dest);
                dest.mkdirs();
                try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipTmp))) {
                    ZipEntry e;
                    while ((e = zin.getNextEntry()) != null) {
                        // se quita la carpeta raíz del zip
                        String nombre = e.getName();
                        // Removes the zip's first path component, so "modelo/graph/words.txt"
                        // becomes "graph/words.txt". Top-level entries with no slash, and the root
                        // folder itself, are skipped.
                        int sl = nombre.indexOf('/');
                        if (sl < 0) continue;
                        String rel = nombre.substring(sl + 1);
                        if (rel.isEmpty()) continue;
                        File f = new File(dest, rel);
                        // Entries whose resolved path does not begin with the target folder's path
                        // are skipped.
                        if (!f.getCanonicalPath().startsWith(dest.getCanonicalPath())) continue;
                        if (e.isDirectory()) { f.mkdirs(); continue; }
                        f.getParentFile().mkdirs();
                        // Reading from zin stops at the end of the current entry, so each file
                        // gets only its own bytes.
                        try (FileOutputStream fo = new FileOutputStream(f)) {
                            byte[] b = new byte[65536];
                            int n;
                            while ((n = zin.read(b)) > 0) fo.write(b, 0, n);
                        }
                    }
                }
                new File(dest, "listo").createNewFile();
                ok = true;
            } catch (Exception e) {
            } finally {
                // Runs on success or failure: the temporary zip is removed, and the flag is
                // cleared so a later call can try again.
                zipTmp.delete();
                bajando = false;
            }
            final boolean okFinal = ok;
            ui.post(() -> {
                // Any exception from dismiss is ignored so the callback still runs.
                try { dlg.dismiss(); } catch (Exception ignore) {}
                cb.hecho(okFinal);
            });
        }, "voz-es").start();
    }

    /**
     * Deletes depth-first, children before their parent, because File.delete does not remove a
     * directory that still has contents.
     */
    private static void borrar(File f) {
        if (f.isDirectory()) {
            File[] hijos = f.listFiles();
            if (hijos != null) for (File h : hijos) borrar(h);
        }
        f.delete();
    }

    /** Palabras que sabe el modelo, leídas de graph/words.txt. */
    static Set<String> vocabulario(Activity a) {
        Set<String> vocab = new HashSet<>();
        File words = new File(dir(a), "graph/words.txt");
        // If the model is missing or was never unpacked, this returns an empty set.
        if (!words.exists()) return vocab;
        try (BufferedReader br = new BufferedReader(new FileReader(words))) {
            String l;
            while ((l = br.readLine()) != null) {
                int sp = l.indexOf(' ');
                // Keeps the text before the first space, so "hola 57" adds "hola". A line with no
                // space, or one that starts with a space, is added whole.
                vocab.add(sp > 0 ? l.substring(0, sp) : l);
            }
        } catch (Exception e) { /* sin vocabulario */ }
        return vocab;
    }
}
