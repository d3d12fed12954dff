/*
 * Stores each tramo as a JSON file under files/tramos, named after its cleaned-up id, with a
 * reduced .lig copy beside it that the list views read. Each save takes a per-id sequence number
 * at call time. A write that reaches the disk with a number below the latest one handed out is
 * dropped, so the last save wins even when synchronous and background saves overlap. actualizar
 * and limpiar do their read-modify-write under the class lock, which the writers also hold.
 * Reading the .lig rebuilds it whenever the JSON is newer. The rest are helpers that build and
 * read tramo, pasada and nota objects.
 */
package com.drasator.cmanota;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Almacén de tramos en disco: un JSON por tramo, con una versión ligera (.lig) al lado.
 *  Cada JSON se escribe entero a un temporal y se renombra: o el JSON entero, o nada. */
final class Almacen {

    private Almacen() {}

    /**
     * A single worker thread, so background writes run one at a time in the order they were
     * queued.
     */
    private static final java.util.concurrent.ExecutorService DISCO =
            java.util.concurrent.Executors.newSingleThreadExecutor();

    /** Número de secuencia por id: una escritura con número menor que el último asignado se descarta. */
    private static final java.util.Map<String, Long> SEQ = new java.util.HashMap<>();

    /** Id del tramo en uso; actualizar() no lo toca. */
    static volatile String enUso = null;

    /**
     * A null id never matches, even when enUso is null.
     */
    static boolean enUso(String id) { return id != null && id.equals(enUso); }

    /** Modifica el JSON entero bajo el lock del almacén; devuelve si hay que guardarlo. */
    interface Cambio { boolean en(JSONObject j) throws Exception; }

    /**
     * Returns false and writes nothing when the id is in use, the file is missing or unparsable,
     * or cambio returns false or throws, and false when the write fails. guardar re-enters the
     * same class lock, so no other write can slip in between the read and the save.
     */
    static boolean actualizar(Context c, String id, Cambio cambio) {
        synchronized (Almacen.class) {
            if (enUso(id)) return false;
            JSONObject j = leer(c, id); if (j == null) return false;
            try { if (!cambio.en(j)) return false; } catch (Exception e) { return false; }
            return guardar(c, j);
        }
    }

    /**
     * Numbers start at 1 for each id and only grow. They live only in memory, so a new process
     * starts counting again from 1.
     */
    private static synchronized long siguienteSeq(String id) {
        long s = (SEQ.containsKey(id) ? SEQ.get(id) : 0) + 1;
        SEQ.put(id, s);
        return s;
    }

    /** Guardado síncrono; false si no llega a disco. Las versiones ligeras (_ligero) no se
     *  guardan nunca. */
    static synchronized boolean guardar(Context c, JSONObject j) {
        // Saving a ligera copy would overwrite the full JSON with the reduced one, because both go
        // to fichero(id).
        if (j.optBoolean("_ligero")) return false;
        String id = j.optString("id");
        // Taking a number before writing makes this save the newest. Any background write still
        // queued for the same id holds a lower number, and escribir then skips it.
        long s = siguienteSeq(id);
        return escribir(c, id, j.toString(), s);
    }

    /** Escribe a disco fuera del hilo de la interfaz. El contenido se toma en el momento de la
     *  llamada, no al escribir; entre dos guardados seguidos gana el último. */
    static void guardarEnFondo(Context c, JSONObject j) {
        if (j.optBoolean("_ligero")) return;
        String id = j.optString("id");
        String txt = j.toString();
        final long s = siguienteSeq(id);
        // The queued task keeps the application context rather than the caller's context.
        final Context ctx = c.getApplicationContext();
        DISCO.execute(() -> escribir(ctx, id, txt, s));
    }

    /**
     * It is synchronized on the class, so it never overlaps actualizar, guardar, limpiar or the
     * .lig write in leerLigero. Example: guardarEnFondo takes 3, then guardar takes 4 and writes.
     * When the queued task runs, 3 < 4 and it returns without touching the disk. Returns false
     * when the write, the sync or the rename fails.
     */
    private static synchronized boolean escribir(Context c, String id, String txt, long s) {
        Long ultimo = SEQ.get(id);
        if (ultimo != null && s < ultimo) return true;
        try {
            File f = fichero(c, id);
            File tmp = new File(f.getPath() + ".tmp");
            try (FileOutputStream o = new FileOutputStream(tmp)) {
                o.write(txt.getBytes(StandardCharsets.UTF_8));
                // The bytes are forced to storage before the rename, so the rename publishes a
                // complete file.
                o.getFD().sync();
            }
            // When the rename fails, the old file is deleted and the rename is tried once more.
            if (!tmp.renameTo(f)) { f.delete(); if (!tmp.renameTo(f)) return false; }
            // El .lig se rehace a partir de lo que se acaba de escribir, no del JSON en memoria.
            JSONObject ligero = ligera(new JSONObject(txt));
            if (ligero != null) escribirLigero(c, id, ligero);
            return true;
        } catch (Exception e) { return false; }
    }

    static File ficheroLigero(Context c, String id) {
        // Uses the same cleanup as fichero, so a .lig always pairs with its JSON. Ids that differ
        // only in replaced characters, such as "a b" and "a_b", share both files.
        return new File(dir(c), id.replaceAll("[^A-Za-z0-9_-]", "_") + ".lig");
    }

    /** Un JSON ligero: sin mapa_vias, la referencia reducida a unos 600 puntos y las trazas de
     *  cada pasada a unos 400, sin crudo ni carretera. */
    static JSONObject ligera(JSONObject j) {
        try {
            // Works on a copy parsed from the text, so the caller's object is left unchanged.
            JSONObject l = new JSONObject(j.toString());
            l.remove("mapa_vias");
            JSONObject ref = l.optJSONObject("referencia");
            JSONArray p = ref != null ? ref.optJSONArray("p") : null;
            if (p != null && p.length() > 600) {
                JSONArray q = new JSONArray();
                // Keeps every paso-th point and then the last one. Example: 1500 points gives
                // paso = ceil(2.5) = 3, so indices 0, 3, …, 1497 are kept (500 points), plus index
                // 1499, for 501.
                int paso = (int) Math.ceil(p.length() / 600.0);
                for (int i = 0; i < p.length(); i += paso) q.put(p.get(i));
                q.put(p.get(p.length() - 1));
                ref.put("p", q);
            }
            JSONArray pa = l.optJSONArray("pasadas");
            for (int i = 0; pa != null && i < pa.length(); i++) {
                JSONObject pas = pa.getJSONObject(i);
                pas.remove("crudo"); pas.remove("carretera");
                JSONArray t = pas.optJSONArray("traza");
                if (t != null && t.length() > 400) {
                    JSONArray q = new JSONArray();
                    // Same thinning with a target of 400. Example: 1000 points gives a step of 3,
                    // so 334 points are kept, plus the last.
                    int paso = (int) Math.ceil(t.length() / 400.0);
                    for (int k = 0; k < t.length(); k += paso) q.put(t.get(k));
                    q.put(t.get(t.length() - 1));
                    pas.put("traza", q);
                }
            }
            // This marker is what makes guardar and guardarEnFondo refuse the object.
            l.put("_ligero", true);
            return l;
        } catch (Exception e) { return null; }
    }

    private static void escribirLigero(Context c, String id, JSONObject j) {
        // Un temporal por hilo y el renombrado.
        File f = ficheroLigero(c, id);
        // The temp name carries the thread id, so writers on different threads never share a temp
        // file.
        File tmp = new File(f.getPath() + "." + Thread.currentThread().getId() + ".tmp");
        try (FileOutputStream o = new FileOutputStream(tmp)) {
            o.write(j.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) { tmp.delete(); return; }
        // On a failed rename, the old .lig is deleted and the rename is retried, as in escribir.
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f); }
    }

    /** Versión ligera de un tramo, al día. Si el JSON es más nuevo que su .lig, se rehace de paso. */
    static JSONObject leerLigero(Context c, String id) {
        File f = fichero(c, id), l = ficheroLigero(c, id);
        if (!f.exists()) return null;
        // The .lig counts as current when its mtime is equal to or later than the JSON's.
        if (l.exists() && l.lastModified() >= f.lastModified()) {
            // An unreadable .lig falls through to a rebuild from the JSON.
            JSONObject r = leerFichero(l); if (r != null) return r;
        }
        // The JSON's mtime serves as a version stamp. If escribir replaces the JSON before the
        // lock below is taken, the .lig that escribir made is kept. The copy built here is still
        // returned but never written.
        long modificado = f.lastModified();
        JSONObject j = leer(c, id); if (j == null) return null;
        JSONObject r = ligera(j); if (r == null) return null;
        // Solo se escribe el .lig si el JSON no ha cambiado mientras tanto.
        synchronized (Almacen.class) { if (f.lastModified() == modificado) escribirLigero(c, id, r); }
        return r;
    }

    private static JSONObject leerFichero(File f) {
        try (FileInputStream in = new FileInputStream(f)) {
            // The array is sized from the file length. The loop repeats because a single read may
            // return fewer bytes than asked.
            byte[] b = new byte[(int) f.length()]; int off = 0, r;
            while (off < b.length && (r = in.read(b, off, b.length - off)) >= 0) off += r;
            return new JSONObject(new String(b, StandardCharsets.UTF_8));
        } catch (Exception e) { return null; }
    }

    /** Todos los tramos en versión ligera, más recientes primero. */
    static List<JSONObject> todosLigeros(Context c) {
        // Only names ending in .json are taken, which leaves out .json.tmp and .lig files.
        File[] fs = dir(c).listFiles((d, n) -> n.endsWith(".json"));
        List<JSONObject> out = new ArrayList<>();
        if (fs == null) return out;
        Arrays.sort(fs, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File f : fs) {
            // The id comes back from the file name, which holds the cleaned-up form of the id.
            JSONObject j = leerLigero(c, f.getName().replace(".json", ""));
            if (j != null) out.add(j);
        }
        return out;
    }

    /** Borra el JSON del tramo y su .lig. */
    static void borrar(Context c, String id) {
        fichero(c, id).delete();
        ficheroLigero(c, id).delete();
    }

    /** Quita las pasadas sin notas y renumera las que quedan; si no queda ninguna, borra el
     *  tramo y devuelve false. */
    static synchronized boolean limpiar(Context c, String id) {
        // Holds the class lock for the whole read-modify-write; guardar re-enters it.
        JSONObject j = leer(c, id); if (j == null) return false;
        JSONArray pasadas = j.optJSONArray("pasadas");
        JSONArray con = new JSONArray();
        for (int i = 0; pasadas != null && i < pasadas.length(); i++) {
            JSONObject p = pasadas.optJSONObject(i);
            if (p == null) continue;
            JSONArray notas = p.optJSONArray("notas");
            // Keeps only pasadas that are objects with a non-empty notas array.
            if (notas != null && notas.length() > 0) con.put(p);
        }
        // When no pasada has notes, or the tramo has none at all, both files are deleted.
        if (con.length() == 0) { borrar(c, id); return false; }
        // It only saves when something was removed. Example: pasadas n=1,2,3 where 2 has no notes
        // become two pasadas renumbered 1 and 2.
        if (pasadas == null || con.length() != pasadas.length()) {
            // El 'n' se renumera de 1 en adelante.
            try { for (int i = 0; i < con.length(); i++) con.getJSONObject(i).put("n", i + 1);
                  j.put("pasadas", con); } catch (Exception e) {}
            guardar(c, j);
        }
        return true;
    }

    /** Quita en todos los tramos las pasadas donde no queda ninguna nota. */
    static void limpiarTodos(Context c) {
        File[] fs = dir(c).listFiles((d, n) -> n.endsWith(".json"));
        if (fs == null) return;
        for (File f : fs) {
            String id = f.getName().replace(".json", "");
            // Se revisa con la versión ligera; el JSON entero solo se lee si hay que limpiar.
            JSONObject l = leerLigero(c, id);
            if (l == null) continue;
            JSONArray la = l.optJSONArray("pasadas");
            // Sin una sola pasada tampoco vale.
            boolean sucio = la == null || la.length() == 0;
            for (int i = 0; la != null && i < la.length(); i++) {
                // A single pasada with missing or empty notas is enough to mark the tramo.
                JSONArray notas = la.optJSONObject(i).optJSONArray("notas");
                if (notas == null || notas.length() == 0) sucio = true;
            }
            // The id stored in the JSON is preferred over the file name, because the name may have
            // had characters replaced.
            if (sucio) limpiar(c, l.optString("id", id));
        }
    }

    private static File dir(Context c) {
        // mkdirs runs on every call, so the folder exists before any list or write.
        File d = new File(c.getFilesDir(), "tramos"); d.mkdirs(); return d;
    }

    static File fichero(Context c, String id) {
        // Los caracteres fuera de [A-Za-z0-9_-] se cambian por '_'.
        return new File(dir(c), id.replaceAll("[^A-Za-z0-9_-]", "_") + ".json");
    }

    /**
     * Returns null when the file is missing or unparsable; callers skip such tramos.
     */
    static JSONObject leer(Context c, String id) {
        File f = fichero(c, id);
        if (!f.exists()) return null;
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] b = new byte[(int) f.length()]; int off = 0, r;
            while (off < b.length && (r = in.read(b, off, b.length - off)) >= 0) off += r;
            return new JSONObject(new String(b, StandardCharsets.UTF_8));
        } catch (Exception e) { return null; }
    }

    /** Más nuevos primero. */
    static List<JSONObject> todos(Context c) {
        File[] fs = dir(c).listFiles((d, n) -> n.endsWith(".json"));
        List<JSONObject> out = new ArrayList<>();
        if (fs == null) return out;
        // Por fecha de modificación, no por nombre.
        Arrays.sort(fs, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File f : fs) {
            JSONObject j = leer(c, f.getName().replace(".json", ""));
            if (j != null) out.add(j);
        }
        return out;
    }

    /**
     * The rally argument is stored under "rally". "creado" holds the current time in
     * milliseconds. Any JSON error yields an empty object.
     */
    static JSONObject nuevo(String id, String nombre, String rally,
                            int rallyId, int tramoId, double km) {
        try {
            return new JSONObject()
                    .put("id", id).put("nombre", nombre).put("rally", rally)
                    .put("rally_id", rallyId).put("tramo_id", tramoId).put("km", km)
                    .put("pasadas", new JSONArray())
                    .put("creado", System.currentTimeMillis());
        } catch (Exception e) { return new JSONObject(); }
    }

    /** La pasada que se canta: la última que no sea de prueba. */
    static JSONObject pasadaCantada(JSONObject tramo) {
        JSONArray pasadas = tramo.optJSONArray("pasadas");
        // Walks from the last pasada back and returns the first one whose prueba is not true.
        for (int i = pasadas == null ? -1 : pasadas.length() - 1; i >= 0; i--)
            if (!pasadas.optJSONObject(i).optBoolean("prueba"))
                return pasadas.optJSONObject(i);
        // Reached when every pasada is a prueba or none exist; null when there are none.
        return ultimaPasada(tramo);   // todas de prueba: la última
    }

    /** Curva = lado+grado+mods. */
    static String clave(JSONObject nota) {
        // Example: lado "L", grado "4" and mods ["x","y"] give "L 4·x·y". Two notes match only
        // when all three parts match.
        StringBuilder s = new StringBuilder(nota.optString("lado")).append(' ').append(nota.optString("grado"));
        JSONArray mods = nota.optJSONArray("mods");
        for (int i = 0; mods != null && i < mods.length(); i++) s.append('·').append(mods.optString(i));
        return s.toString();
    }

    static JSONObject ultimaPasada(JSONObject tramo) {
        JSONArray pasadas = tramo.optJSONArray("pasadas");
        // Null when pasadas is missing or empty.
        return pasadas == null || pasadas.length() == 0 ? null
                                                        : pasadas.optJSONObject(pasadas.length() - 1);
    }

    static JSONObject notaJson(Detector.Nota n) {
        try {
            JSONArray mods = new JSONArray();
            for (String m : n.mods) mods.put(m);
            JSONObject o = new JSONObject()
                    .put("n", n.n)
                    .put("km", Math.round(n.km * 1000) / 1000.0)
                    .put("lat", n.lat).put("lon", n.lon)
                    .put("lado", n.lado).put("grado", n.grado).put("mods", mods)
                    .put("extra", n.extra).put("entrada", n.entrada).put("maximo", n.maximo)
                    .put("metros", Math.round(n.metros)).put("antes", n.antes)
                    .put("g", Math.round(n.g * 100) / 100.0).put("radio", Math.round(n.radio))
                    .put("r_ini", Math.round(n.rIni)).put("r_fin", Math.round(n.rFin))
                    .put("giro", Math.round(n.giro))
                    .put("texto", n.texto());
            // volante_decia is written only when porRadio is set.
            if (n.porRadio != null) o.put("volante_decia", n.lado + " " + n.porRadio);
            return o;
        }
        catch (Exception e) { return new JSONObject(); }
    }

    /** Texto de una nota para mostrar. */
    static String texto(JSONObject n) {
        StringBuilder s = new StringBuilder();
        // A non-empty enlace goes in front, followed by a space.
        if (!n.optString("enlace").isEmpty()) s.append(n.optString("enlace")).append(' ');

        String grado = n.optString("grado"), lado = n.optString("lado");
        if (!grado.isEmpty())
            s.append("HORQ".equals(grado) ? "HORQ " + lado : lado + " " + grado);

        JSONArray mods = n.optJSONArray("mods");
        if (mods != null)
            for (int i = 0; i < mods.length(); i++)
                s.append(s.length() == 0 ? "" : " · ").append(mods.optString(i));

        if (!n.optString("extra").isEmpty()) s.append(" · ").append(n.optString("extra").toUpperCase());
        // despues is shown only from 10 up.
        if (n.optInt("despues") >= 10)       s.append(" · ").append(n.optInt("despues"));
        return s.toString();
    }

    /** La nota más cercana del mismo lado, a no más de tol metros. */
    static JSONObject cercana(JSONArray notas, double km, String lado, double tol) {
        if (notas == null) return null;
        // dif starts at tol, so only notes within tol metres can win. With <=, a later note at an
        // equal distance replaces an earlier one. Example: km 1.200 and a note at 1.215 give 15 m,
        // which is accepted with tol 20.
        JSONObject mejor = null; double dif = tol;
        for (int i = 0; i < notas.length(); i++) {
            JSONObject n = notas.optJSONObject(i);
            if (n == null || !n.optString("lado").equals(lado)) continue;
            double d = Math.abs(n.optDouble("km") - km) * 1000;
            if (d <= dif) { dif = d; mejor = n; }
        }
        return mejor;
    }

    /** El número de pasada: el mayor que haya más uno, no el tamaño de la lista. Pasadas sin
     *  campo 'n' cuentan por su posición. */
    static int siguienteN(JSONObject tramo) {
        // Example: pasadas with n = 1, 2 and 5 give 6. A pasada at index 1 with no n counts as 2.
        JSONArray pasadas = tramo.optJSONArray("pasadas");
        int max = 0;
        for (int i = 0; pasadas != null && i < pasadas.length(); i++)
            max = Math.max(max, pasadas.optJSONObject(i).optInt("n", i + 1));
        return max + 1;
    }

    /** Km con dos decimales, en formato español. */
    static String km(double km) { return String.format(Locale.forLanguageTag("es-ES"), "%.2f", km); }
}
