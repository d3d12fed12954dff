/*
 * Keeps a session with the CM server in private shared preferences and sends JSON POST requests to
 * its API. llamar copies the caller's payload and adds the action, a device label, the client
 * version and, when asked and logged in, the stored token. It then parses the reply and records or
 * clears the device-disabled flag. guardar stores token, user and team from a reply, and dentro,
 * nombre and equipo read them back, with obj parsing the stored JSON text. salir wipes every key,
 * the disabled flag included.
 */
package com.drasator.cmanota;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/* =============================================================
   CUENTA: sesión con CM (token, usuario y equipo guardados en
   preferencias) y llamadas a la API de AreaPrivada.
   ============================================================= */
final class Cuenta {

    static String API = "https://servidor.example/CManager/AreaPrivada/app_api.php";
    static final String WEB = "https://servidor.example/CManager/AreaPrivada/";

    private Cuenta() {}

    /**
     * Goes through the application context, so any Activity or Service context reaches the same
     * preference file without the file being tied to it.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences("cmanota_cuenta", Context.MODE_PRIVATE);
    }

    /**
     * Logged in simply means a non-empty token is stored; salir clears it.
     */
    static boolean dentro(Context c) { return !token(c).isEmpty(); }
    static String token(Context c) { return prefs(c).getString("token", ""); }

    static String nombre(Context c) {
        // usuario is stored as JSON text; obj gives null for empty, "null" or unparsable text, so
        // a missing user yields an empty name.
        JSONObject u = obj(prefs(c).getString("usuario", ""));
        return u != null ? u.optString("nombre") : "";
    }
    static JSONObject equipo(Context c) { return obj(prefs(c).getString("equipo", "")); }

    static void guardar(Context c, JSONObject r) {
        SharedPreferences.Editor e = prefs(c).edit();
        // The token is only overwritten when the reply carries a non-empty one, so replies without
        // a token keep the current session.
        if (!r.optString("token").isEmpty()) e.putString("token", r.optString("token"));
        // If usuario is present but not an object, optJSONObject gives null and String.valueOf
        // stores "null", which obj later reads as no user.
        if (r.has("usuario")) e.putString("usuario", String.valueOf(r.optJSONObject("usuario")));
        // An explicit JSON null for equipo stores an empty string, clearing the team; a reply
        // without the key leaves the stored team alone.
        if (r.has("equipo")) e.putString("equipo", r.isNull("equipo") ? "" : String.valueOf(r.optJSONObject("equipo")));
        e.apply();
    }
    static void salir(Context c) { prefs(c).edit().clear().apply(); }

    /** Llamada HTTP POST con token opcional y mensaje propio para el
        429. Devuelve {ok, error, ...}. */
    static JSONObject llamar(Context c, String accion, JSONObject payload, boolean conToken) {
        try {
            // Copies the payload through its text so the keys added below never alter the caller's
            // object.
            JSONObject p = payload != null ? new JSONObject(payload.toString()) : new JSONObject();
            p.put("a", accion);
            p.put("dispositivo", dispositivo(c));
            p.put("version_anota", "0.9.82");
            // The token is sent only when requested and present; calls made before login go
            // without it.
            if (conToken && dentro(c)) p.put("token", token(c));
            HttpURLConnection con = (HttpURLConnection) new URL(API).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream os = con.getOutputStream()) {
                os.write(p.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = con.getResponseCode();
            // For status 400 or above the body comes from the error stream, which may be null,
            // hence the check below.
            InputStream is = code >= 400 ? con.getErrorStream() : con.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            if (is != null) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
                is.close();
            }
            JSONObject r;
            try {
                // Any body that is not a JSON object, including an empty one, becomes ok=false
                // with the status in the message, e.g. an HTML page with 502 gives "(HTTP 502)".
                r = new JSONObject(bos.toString("UTF-8"));
            } catch (Exception ex) {
                r = new JSONObject().put("ok", false)
                        .put("error", "Respuesta no válida de CM (HTTP " + code + ")");
            }
            // _http lets callers read the status code even when the body supplied its own fields.
            r.put("_http", code);
            // Si la respuesta marca el dispositivo como desactivado se guarda
            // aunque la llamada falle; la siguiente respuesta correcta lo quita.
            if (r.optBoolean("desactivado")) {
                prefs(c).edit()
                        .putBoolean("desactivado", true)
                        .putString("desactivado_txt", r.optString("error"))
                        .apply();
            } else if (r.optBoolean("ok") && desactivado(c)) {
                prefs(c).edit().remove("desactivado").remove("desactivado_txt").apply();
            }
            // Only fills in a message when the server sent none of its own with the 429.
            if (code == 429 && r.optString("error").isEmpty())
                r.put("error", "Demasiados intentos. Espera unos minutos.");
            return r;
        } catch (Exception e) {
            // Timeouts, network errors and any other exception above end here; _red marks the
            // failure as connectivity rather than a server reply.
            try {
                return new JSONObject().put("ok", false)
                        .put("error", "Sin conexión con CM. Revisa los datos móviles o el WiFi.")
                        .put("_red", true);
            } catch (Exception ignore) { return new JSONObject(); }
        }
    }

    static String dispositivo(Context c) {
        String id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Manufacturer, model and Android ID joined; with a null ID, trim removes only the
        // trailing space, so the label ends in "·".
        return (Build.MANUFACTURER + " " + Build.MODEL + " · " + (id == null ? "" : id)).trim();
    }

    static boolean desactivado(Context c) { return prefs(c).getBoolean("desactivado", false); }
    static String desactivadoTexto(Context c) {
        // The default is used only when no text was ever stored; a disabled reply without an error
        // stores an empty string, which is returned as is.
        return prefs(c).getString("desactivado_txt",
                "El jefe de equipo ha desactivado este dispositivo en CM Manager.");
    }

    static JSONObject obj(String s) {
        // Null, empty and the literal "null" (what guardar writes for a non-object usuario) all
        // count as absent.
        try { return (s == null || s.isEmpty() || s.equals("null")) ? null : new JSONObject(s); }
        catch (Exception e) { return null; }
    }
}
