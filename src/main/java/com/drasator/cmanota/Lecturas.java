/*
 * Uploads, on a background thread, recorded sections that have two or more passes. subirPendientes
 * walks the light index from Almacen and keeps two markers per section in a private preferences
 * file. The m_<id> marker holds the file modification time last examined, so unchanged files are
 * skipped without being read. The h_<id> marker holds the huella of the last content the server
 * accepted, which toca compares to avoid resending. paquete wraps a section with device and
 * settings data, and subir posts it gzip-compressed, returning the HTTP code or -1.
 */
package com.drasator.cmanota;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sube al servidor los tramos con dos o más pasadas, junto con la tabla de velocidades y la
 * configuración.
 */
final class Lecturas {
    /** Dirección a la que se suben las lecturas. */
    static String URL_SUBIR = "https://web.example/CManager/anota/lecturas.php";

    private Lecturas() { }

    private static SharedPreferences prefs(Context c) {
        // Markers live in one file under the application context, so any Context passed in reaches
        // the same store.
        return c.getApplicationContext().getSharedPreferences("cmanota_lecturas", Context.MODE_PRIVATE);
    }

    /** Huella barata del contenido del tramo: longitud y hash del JSON. */
    static String huella(JSONObject tramo) {
        String s = tramo.toString();
        // Equal length and equal String.hashCode count as unchanged content. For example, a
        // 1234-character JSON gives "1234:" followed by its hash in hexadecimal.
        return s.length() + ":" + Integer.toHexString(s.hashCode());
    }

    /** ¿Toca subirlo?: vale la pena (dos o más pasadas) y no se subió ya tal cual está ahora. */
    static boolean toca(Context c, JSONObject tramo) {
        JSONArray p = tramo.optJSONArray("pasadas");
        if (p == null || p.length() < 2) return false;
        // A section never accepted by the server has no h_ entry, and a fingerprint always
        // contains a colon, so it never equals the default and the section counts as pending.
        return !huella(tramo).equals(prefs(c).getString("h_" + tramo.optString("id"), ""));
    }

    /**
     * Set before the worker starts and cleared when it ends, so a call made during a run returns
     * at once. volatile makes the worker's write visible to callers on other threads.
     */
    private static volatile boolean subiendo;

    /** Sube en segundo plano todos los tramos que lo necesiten. Best-effort y baratito: solo lee los
     *  índices (todosLigeros), un mtime (lastModified, sin leer ni parsear), y un único hilo a la vez. */
    static void subirPendientes(Context c) {
        if (subiendo) return;
        // Con la cuenta desactivada no se sube nada.
        if (Cuenta.desactivado(c)) return;
        subiendo = true;
        // The application context keeps the worker from holding on to a short-lived caller such as
        // an activity.
        Context app = c.getApplicationContext();
        new Thread(() -> {
            try {
                // Hilo de baja prioridad para no competir con la interfaz.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                for (JSONObject ix : Almacen.todosLigeros(app)) {
                    JSONArray pj = ix.optJSONArray("pasadas");
                    if (pj == null || pj.length() < 2) continue;   // no vale la pena mandarlo
                    String id = ix.optString("id");
                    // ¿Ya visto con la misma mtime? no releer ni re-enviar
                    long m = Almacen.fichero(app, id).lastModified();
                    // The default 0 means never examined. An equal mtime means the file has not
                    // changed since it was last examined, so both the read and the parse are
                    // skipped.
                    if (prefs(app).getLong("m_" + id, 0) == m) continue;
                    JSONObject tramo = Almacen.leer(app, id);      // solo los pendientes se parsean enteros
                    if (tramo == null) continue;
                    if (toca(app, tramo)) {
                        // Both failure branches jump past the mtime mark below, so that file is
                        // read again on the next call.
                        int res = subir(app, tramo);
                        if (res < 0) break;                        // sin red: corta, se reintenta en la próxima llamada
                        if (res != 200) continue;                  // error del servidor: no se marca y se reintenta luego
                        prefs(app).edit().putString("h_" + id, huella(tramo)).apply();
                    }
                    // Marcar aunque no tocara subirlo: así no se vuelve a leer hasta que cambie el fichero.
                    prefs(app).edit().putLong("m_" + id, m).apply();
                }
                // Sube también el registro de voz pendiente.
                RegistroVoz.subir(app);
            } catch (Throwable ignorado) { /* best-effort */ }
            // Reached after a break, the end of the loop or a caught Throwable, so the flag is
            // always released.
            subiendo = false;
        }, "lecturas").start();
    }

    /** Construye el paquete que espera lecturas.php. */
    static JSONObject paquete(Context c, JSONObject tramo) throws Exception {
        JSONArray tabla = new JSONArray();
        // The speed-limit table from Ajustes.limites is sent in the order returned, as a JSON
        // array next to the section.
        for (int km : Ajustes.limites(c)) tabla.put(km);
        return new JSONObject()
                .put("app", BuildConfig.VERSION_NAME)
                .put("code", BuildConfig.VERSION_CODE)
                .put("movil", Build.MANUFACTURER + " " + Build.MODEL)
                .put("android", Build.VERSION.SDK_INT)
                .put("subido", System.currentTimeMillis())
                .put("tabla", tabla)
                .put("invertir", Ajustes.invertir(c))
                .put("con", Ajustes.con(c))
                .put("tramo", tramo);
    }

    /** POST síncrono (llamar desde un hilo). Devuelve el código HTTP o -1 si falla. */
    static int subir(Context c, JSONObject tramo) {
        HttpURLConnection conn = null;
        try {
            // El paquete entero se construye ANTES de abrir la conexión.
            byte[] cuerpo = paquete(c, tramo).toString().getBytes(StandardCharsets.UTF_8);
            conn = (HttpURLConnection) new URL(URL_SUBIR).openConnection();
            // Timeouts are in milliseconds: 15 s to connect and 30 s to read the response.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Envío por trozos: sin esto el cuerpo entero se guarda en memoria antes de mandarlo.
            conn.setChunkedStreamingMode(0);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            // Cuerpo JSON comprimido con gzip.
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Content-Encoding", "gzip");
            conn.setRequestProperty("X-CMAnota", "lecturas-1");
            // Closing the gzip stream through try-with-resources writes the gzip trailer before
            // the response code is read.
            try (OutputStream os = new GZIPOutputStream(conn.getOutputStream())) {
                os.write(cuerpo);
            }
            // Any HTTP code is returned unchanged; subirPendientes treats only 200 as accepted.
            return conn.getResponseCode();
        } catch (Exception e) {
            // Any exception, including one thrown while building the package, becomes -1, which
            // subirPendientes treats as no network and uses to stop its pass.
            return -1;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
