/*
 * Keeps the voice log as a JSON array in voz.json in the app's files dir. apuntar reads the log,
 * appends one entry, trims it to the last MAX and rewrites it through a temporary file; apuntar
 * and leer are synchronized on the class. subir sends the whole log, with the learned voice
 * aliases, through Lecturas.subir, but only when the file's modification time differs from the one
 * saved after the last 200 reply.
 */
package com.drasator.cmanota;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registro de lo que se oye por voz: en qué pantalla, qué se oyó, qué se
 * anotó, qué no se entendió y qué se enseñó. Se guarda en voz.json, con
 * MAX entradas como mucho.
 */
final class RegistroVoz {

    static final int MAX = 500;

    private RegistroVoz() {}

    private static File fichero(Context ctx) {
        return new File(ctx.getFilesDir(), "voz.json");
    }

    /** Apunta una entrada y guarda el registro. */
    static synchronized void apuntar(Context ctx, String pantalla, String oido,
                                     List<String> anotadas, String sinEntender, String ensenado) {
        try {
            // An unreadable log comes back empty, so it is replaced by a log holding only this
            // entry.
            JSONArray a = leer(ctx);
            JSONObject nota = new JSONObject()
                .put("t", System.currentTimeMillis())
                .put("pantalla", pantalla)
                .put("oido", oido);
            // Optional fields appear only when given; an empty anotadas list is left out as well.
            if (anotadas != null && !anotadas.isEmpty()) nota.put("anotadas", new JSONArray(anotadas));
            if (sinEntender != null)                     nota.put("sin_entender", sinEntender);
            if (ensenado != null)                        nota.put("ensenado", ensenado);
            // The oldest entries go first: with 500 stored, adding one drops the entry at index 0.
            a.put(nota);
            while (a.length() > MAX) a.remove(0);
            // Se escribe en un temporal y luego se renombra.
            File f = fichero(ctx);
            File tmp = new File(f.getPath() + ".tmp");
            try (FileOutputStream o = new FileOutputStream(tmp)) {
                o.write(a.toString().getBytes(StandardCharsets.UTF_8));
            }
            // If the rename fails, the old file is deleted and the rename is tried once more.
            if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f); }
        } catch (Exception ignore) {}
    }

    /** El registro entero; vacío si no hay o no se puede leer. */
    static synchronized JSONArray leer(Context ctx) {
        try {
            File f = fichero(ctx);
            if (f.exists())
                return new JSONArray(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        } catch (Exception ignore) {}
        return new JSONArray();
    }

    /** Sube el registro si cambió desde la última subida buena. */
    static void subir(Context ctx) {
        try {
            File f = fichero(ctx);
            if (!f.exists()) return;
            long m = f.lastModified();
            SharedPreferences prefs = ctx.getSharedPreferences("cmanota_lecturas", Context.MODE_PRIVATE);
            // Any different modification time, older or newer, triggers an upload.
            if (prefs.getLong("voz_m", 0) == m) return;
            String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            // The id is "voz_" plus the hex hashCode of the android_id text; a null id hashes the
            // text "null".
            JSONObject cuerpo = new JSONObject()
                // Un id por móvil, sacado del android_id.
                .put("id", "voz_" + Integer.toHexString(String.valueOf(id).hashCode()))
                .put("nombre", "Registro de voz")
                .put("pasadas", new JSONArray())
                .put("voz", leer(ctx))
                // Con los alias de voz aprendidos.
                .put("aprendido", new JSONObject(Ajustes.aliasVoz(ctx)));
            // Only a 200 reply records the time. Any other result leaves it unchanged, so the next
            // call tries again.
            if (Lecturas.subir(ctx, cuerpo) == 200) prefs.edit().putLong("voz_m", m).apply();
        } catch (Exception ignore) {}
    }
}
