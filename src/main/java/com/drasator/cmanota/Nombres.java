/*
 * Gives auto-named stretches a name built from places near the two ends of their track, using the
 * platform Geocoder. pendientes walks every stored stretch on a low-priority thread and calls
 * nombrar for each automatic one. nombrar rereads the stretch, reverse-geocodes the ends of the
 * first trace with two or more points, and writes the result through Almacen.actualizar. The first
 * automatic name stays in "nombre_antes" and the version in "nombre_auto", so a later rename can
 * start again from the original number.
 */
package com.drasator.cmanota;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Process;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Nombres sacados del GPS cuando el usuario no pone ninguno. Si a un tramo
 * se le llama "Tramo nuevo 3" y en el mapa pasó por "Bidero" y acabó en
 * "Nuarbe", lo pasa a llamarse "TN3 Bidero – Nuarbe" sin tocarlo. El nombre
 * sale de las calles cerca de los extremos de la traza.
 *
 * Estados:
 *   con rally_id o "nombre_puesto" → sin tocar
 *   nombre empieza por "Tramo nuevo" → automático, se reescribe
 *   "nombre_antes" empieza por "Tramo nuevo" y "nombre_auto" < 2 → automático,
 *                                              se reescribe desde "nombre_antes"
 *   resto → sin tocar
 */
final class Nombres {

    static final String AUTO = "Tramo nuevo";

    /** Versión de cómo se nombra hoy; se guarda en "nombre_auto". */
    static final int VERSION = 2;

    private Nombres() {}

    /** ¿El nombre no lo ha puesto una persona? También mira "nombre_antes"
     *  si el tramo aún no se renombró con la versión actual. */
    static boolean automatico(JSONObject t) {
        // A null stretch, one with a positive rally_id or one flagged nombre_puesto is never
        // automatic, whatever its name.
        if (t == null || t.optInt("rally_id") > 0 || t.optBoolean("nombre_puesto")) return false;
        if (t.optString("nombre").startsWith(AUTO)) return true;
        // Example: nombre "TN3 Bidero – Nuarbe", nombre_antes "Tramo nuevo 3" and nombre_auto 1
        // gives true, so it is renamed again; once a rename writes nombre_auto 2 this gives false.
        return t.optString("nombre_antes").startsWith(AUTO) && t.optInt("nombre_auto") < VERSION;
    }

    /** "Tramo nuevo 3" → "TN3", "Tramo nuevo" → "TN". */
    static String abreviatura(String nombre) {
        // Example: "Tramo nuevo 3" leaves "3" and gives "TN3"; "Tramo nuevo 3b" leaves "3b", which
        // is not all digits, and gives plain "TN"; null also gives "TN".
        String num = nombre == null ? "" : nombre.replace(AUTO, "").trim();
        return num.matches("\\d+") ? "TN" + num : "TN";
    }

    /** Junta los sitios de inicio y final. Si son el mismo queda uno solo;
     *  si falta uno queda el otro; nulo si no hay ninguno. */
    static String componer(String ini, String fin) {
        boolean i = ini != null && !ini.trim().isEmpty();
        boolean f = fin != null && !fin.trim().isEmpty();
        if (!i && !f) return null;
        if (!i) return fin.trim();
        // Ends that match, ignoring case and surrounding spaces, collapse to the start one:
        // "Nuarbe" and "nuarbe " give "Nuarbe".
        if (!f || ini.trim().equalsIgnoreCase(fin.trim())) return ini.trim();
        return ini.trim() + " – " + fin.trim();
    }

    /** La primera calle buena que no sea la localidad; si no hay, la
     *  localidad. */
    static String sitio(Address dir) {
        if (dir == null) return null;
        String pueblo = dir.getLocality();
        String[] calles = {dir.getSubLocality(), dir.getThoroughfare(), dir.getFeatureName()};
        // Tried in the order sublocality, thoroughfare, feature name; a candidate equal to the
        // locality is skipped so the name does not just repeat the town.
        for (String c : calles) if (bueno(c) && !c.trim().equalsIgnoreCase(pueblo == null ? "" : pueblo.trim())) return c.trim();
        return bueno(pueblo) ? pueblo.trim() : null;
    }

    /** Busca una calle buena en todas las direcciones; si ninguna la tiene,
     *  se queda con lo que dé la primera. */
    static String sitio(List<Address> dirs) {
        if (dirs == null || dirs.isEmpty()) return null;
        for (Address d : dirs) {
            String pueblo = d.getLocality();
            String[] calles = {d.getSubLocality(), d.getThoroughfare(), d.getFeatureName()};
            for (String c : calles) if (bueno(c) && !c.trim().equalsIgnoreCase(pueblo == null ? "" : pueblo.trim())) return c.trim();
        }
        // Reached only when no result had a usable street, so this gives the first result's
        // locality, or null.
        return sitio(dirs.get(0));
    }

    static boolean bueno(String s) {
        // Rejects null, blank and text made only of digits, spaces, commas, dots and hyphens, such
        // as a house number "12-14".
        return s != null && !s.trim().isEmpty() && !s.trim().matches("[0-9 ,.-]+");
    }

    /** Nombra todos los tramos con nombre automático, en hilo aparte y con
     *  prioridad baja. */
    static void pendientes(Context context) {
        Context app = context.getApplicationContext();
        if (!Geocoder.isPresent()) return;
        new Thread(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            try {
                // Any exception silently ends the whole pass. Stretches left unnamed stay
                // automatic for a later call.
                for (JSONObject t : Almacen.todosLigeros(app)) {
                    if (automatico(t)) nombrar(app, t.optString("id"));
                }
            } catch (Exception e) {}
        }, "nombres").start();
    }

    /** El nombre de un tramo, sacado de los dos extremos de la primera
     *  traza de sus pasadas que tenga al menos dos puntos. */
    static void nombrar(Context context, String idTramo) {
        try {
            JSONObject t = Almacen.leer(context, idTramo);
            if (!automatico(t)) return;
            JSONArray pasadas = t.optJSONArray("pasadas");
            JSONArray traza = null;
            if (pasadas != null) for (int i = 0; i < pasadas.length(); i++) {
                JSONArray tz = pasadas.optJSONObject(i).optJSONArray("traza");
                if (tz != null && tz.length() >= 2) { traza = tz; break; }
            }
            if (traza == null) return;
            Geocoder geo = new Geocoder(context, new Locale("es", "ES"));
            // Each trace point is read as latitude at index 0 and longitude at index 1, and up to
            // five addresses are asked for at each end.
            JSONArray pi = traza.getJSONArray(0);
            JSONArray pf = traza.getJSONArray(traza.length() - 1);
            List<Address> ini = geo.getFromLocation(pi.getDouble(0), pi.getDouble(1), 5);
            List<Address> fin = geo.getFromLocation(pf.getDouble(0), pf.getDouble(1), 5);
            String nombre = componer(sitio(ini), sitio(fin));
            // When neither end gives a place nothing is written, so the stretch stays automatic
            // and is tried again next time.
            if (nombre == null) return;
            // The number comes from the first automatic name: nombre while it still starts with
            // AUTO, otherwise nombre_antes. Without this, a second rename would abbreviate "TN3
            // Bidero – Nuarbe" to plain "TN".
            String antes = t.optString(t.optString("nombre").startsWith(AUTO) ? "nombre" : "nombre_antes");
            String rotulo = abreviatura(antes) + " " + nombre;
            // Geocoding can take a while, so the check runs again on the object actualizar passes
            // in, returning false without writing if a person named the stretch meanwhile.
            Almacen.actualizar(context, idTramo, o -> {
                if (!automatico(o)) return false;
                o.put("nombre_antes", antes).put("nombre", rotulo).put("nombre_auto", VERSION);
                return true;
            });
        } catch (Exception e) {}
    }
}
