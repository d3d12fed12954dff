/*
 * Uploads the notes of rally stretches through a queue of stretch ids kept under "cola" in the
 * "cmanota_nube" preferences. subir adds an id and calls pendientes, which runs one background
 * thread over a copy of the queue. Each id goes through subirNota and is removed on a result of 0
 * or 1, unless subir was called during its upload; the loop stops at the first -1, so later ids
 * wait for another run. A run during which subir was called is followed by another.
 */
package com.drasator.cmanota;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sube a la nube las notas de los tramos de un rallye, con la referencia
 * rebajada. Los tramos pendientes se guardan en una cola y se suben de uno
 * en uno.
 */
final class NubeNotas {

    private NubeNotas() {}

    /**
     * True while the upload thread runs. It is reset after the loop even when the loop failed,
     * because every Throwable is caught.
     */
    private static volatile boolean trabajando;
    /** subir's calls so far, counted under the class lock. */
    private static volatile int cambios;

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("cmanota_nube", Context.MODE_PRIVATE);
    }

    /** El tramo cambió: lo apunta en la cola y mira la cola entera. */
    static void subir(Context ctx, String idTramo) {
        if (idTramo == null || idTramo.isEmpty()) return;
        // The stored set is copied before it is changed, since the one getStringSet returns must
        // not be modified. Adding an id that is already queued changes nothing.
        synchronized (NubeNotas.class) {
            Set<String> cola = new LinkedHashSet<>(prefs(ctx).getStringSet("cola", new LinkedHashSet<>()));
            cola.add(idTramo);
            prefs(ctx).edit().putStringSet("cola", cola).apply();
            cambios++;
        }
        pendientes(ctx);
    }

    /** Sube la cola en hilo aparte; solo un hilo a la vez. */
    static synchronized void pendientes(Context ctx) {
        if (trabajando) return;
        Context app = ctx.getApplicationContext();
        trabajando = true;
        new Thread(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            int vuelta = cambios;
            try {
                // Looping over a copy lets quitar rewrite the stored set while the loop runs.
                for (String id : new LinkedHashSet<>(prefs(app).getStringSet("cola", new LinkedHashSet<>()))) {
                    int antes = cambios;
                    int r = subirNota(app, id);
                    if (r < 0) break;          // sin red o desactivado: se deja para otra vez
                    quitar(app, id, antes);    // subida, sin nada que subir o rechazada
                }
            } catch (Throwable ignore) {}
            trabajando = false;
            // Lo que subir puso o cambió mientras tanto sube en otra vuelta.
            if (cambios != vuelta) pendientes(app);
        }, "nube-notas").start();
    }

    private static synchronized void quitar(Context ctx, String id, int antes) {
        // subir came during the upload, maybe with newer notes: the id stays for the next run.
        if (cambios != antes) return;
        Set<String> cola = new LinkedHashSet<>(prefs(ctx).getStringSet("cola", new LinkedHashSet<>()));
        cola.remove(id);
        prefs(ctx).edit().putStringSet("cola", cola).apply();
    }

    /** Cómo queda la nota para subirla. null si no hay nada que subir. */
    static JSONObject cuerpo(JSONObject tramo) throws Exception {
        // A body is built only for stretches with a positive rally_id and tramo_id whose chosen
        // pass has at least one note.
        if (tramo == null || tramo.optInt("rally_id") <= 0 || tramo.optInt("tramo_id") <= 0) return null;
        JSONObject pasada = Almacen.pasadaCantada(tramo);
        if (pasada == null || pasada.optJSONArray("notas") == null || pasada.optJSONArray("notas").length() == 0) return null;
        JSONObject out = new JSONObject()
            .put("rally_id", tramo.optInt("rally_id"))
            .put("tramo_id", tramo.optInt("tramo_id"))
            .put("pasada", pasada.optInt("n", 1))
            .put("app", Obligatoria.APP)
            .put("km", tramo.optDouble("km", 0))
            .put("notas", pasada.getJSONArray("notas"));
        JSONObject refObj = tramo.optJSONObject("referencia");
        JSONArray refPuntos = refObj == null ? null : refObj.optJSONArray("p");
        if (refPuntos != null && refPuntos.length() > 1) {
            // Se rebaja la referencia: puntos separados 5 m como poco, y siempre el último.
            JSONArray solo = new JSONArray();
            double ultimaM = -1e9;
            for (int i = 0; i < refPuntos.length(); i++) {
                JSONArray p = refPuntos.optJSONArray(i);
                if (p == null) continue;
                // Distance comes from index 3 of each point, or from the index itself when that is
                // missing. Example with 0, 2, 6, 7, 11, 12: keeps 0 (the start value -1e9 lets the
                // first through), 6, 11 (exactly 5 after 6) and 12 as the last.
                double m = p.optDouble(3, i);
                if (m - ultimaM >= 5 || i == refPuntos.length() - 1) { solo.put(p); ultimaM = m; }
            }
            out.put("referencia", new JSONObject().put("n", refObj.optInt("n", 1)).put("p", solo));
        }
        return out;
    }

    /** 1 si está subida (o no hace falta), 0 si el servidor no la quiso, -1
     *  si no hay red o la cuenta está desactivada. */
    private static int subirNota(Context ctx, String idTramo) throws Exception {
        // Without an account this returns 1, so the id leaves the queue without an upload.
        if (!Cuenta.dentro(ctx)) return 1;        // sin cuenta no se sube nada
        if (Cuenta.desactivado(ctx)) return -1;
        JSONObject cuerpo = cuerpo(Almacen.leer(ctx, idTramo));
        if (cuerpo == null) return 1;
        // The fingerprint is the text length, a colon and the hex hashCode of the body's JSON
        // text, compared with the one saved after the last accepted upload.
        String huella = cuerpo.toString().length() + ":" + Integer.toHexString(cuerpo.toString().hashCode());
        if (huella.equals(prefs(ctx).getString("h_" + idTramo, ""))) return 1;  // ya está tal cual
        JSONObject res = Cuenta.llamar(ctx, "notas_subir", cuerpo, true);
        // A network failure gives -1, which keeps the id queued and stops the loop.
        if (res.optBoolean("_red")) return -1;
        if (res.optBoolean("ok")) {
            prefs(ctx).edit().putString("h_" + idTramo, huella).remove("e_" + idTramo).apply();
            return 1;
        }
        // A rejection stores the server's error under "e_<id>" and returns 0, so the id leaves the
        // queue until subir adds it again.
        prefs(ctx).edit().putString("e_" + idTramo, res.optString("error")).apply();
        return 0;
    }
}
