/*
 * Revises a list of curve objects in place, in a fixed order of passes. It drops curves after the
 * finish, slow stop manoeuvres near the end, and short counter-steer flicks. It then merges
 * same-side, same-grade pairs linked by "CON" and renumbers "n" from 1. Each removal or merge adds
 * one line to the returned log. Formatting comes from Almacen.km and Almacen.texto, and the mod
 * test from Detector.automatica. Any exception ends all remaining passes silently, leaving curvas
 * partly revised and returning the log built so far.
 */
package com.drasator.cmanota;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Repasa la lista entera de curvas: quita las que quedan después de la llegada, las maniobras al parar y los
// golpes de volante con contravolante, junta dos vértices de la misma curva y vuelve a numerar las que quedan.
// Devuelve, línea a línea, lo que ha hecho.
final class Revisor {
    static final double CORTO_M = 15;
    static final double PEGADA_M = 30;
    /**
     * Example: with metaM 1000, a curve at km 1.03 is at 1030 m, past 1020, so it is removed.
     */
    static final int MARGEN_META = 20;
    static final double MANIOBRA_KMH = 12;   // por debajo, maniobra al parar
    static final int MANIOBRA_ULTIMOS_M = 50;

    private Revisor() {}

    static List<String> revisar(JSONArray curvas, double metaM) {
        // Passing -1 as largoM skips the stop-manoeuvre pass.
        return revisar(curvas, metaM, null, -1);
    }

    // Con los perfiles y el largo también quita las maniobras al parar, cerca del final.
    static List<String> revisar(JSONArray curvas, double metaM, JSONArray perfiles, double largoM) {
        List<String> log = new ArrayList<>();
        // A null list gives an empty log and changes nothing.
        if (curvas == null) return log;
        try {
            // 1) Las "curvas" más de MARGEN_META metros después de la llegada no cuentan.
            if (metaM > 0) {
                // Walking backwards keeps remove(i) from shifting curves that are still to be
                // checked.
                for (int i = curvas.length() - 1; i >= 0; i--) {
                    JSONObject c = curvas.getJSONObject(i);
                    if (c.optDouble("km") * 1000 > metaM + MARGEN_META) {
                        log.add("Quitada " + c.optString("texto") + " en km " + Almacen.km(c.optDouble("km")) + ": después de la llegada");
                        curvas.remove(i);
                    }
                }
            }
            // 1b) Maniobra al parar: en los últimos MANIOBRA_ULTIMOS_M metros, una curva por la que se pasa a menos
            // de MANIOBRA_KMH en el punto donde el perfil marca su máximo.
            if (perfiles != null && largoM > 0) {
                for (int i = curvas.length() - 1; i >= 0; i--) {
                    JSONObject c = curvas.getJSONObject(i);
                    double k = c.optDouble("km") * 1000;
                    // The curve's end is taken at least 5 m past its start, even when "metros" is
                    // missing or shorter.
                    double f = k + Math.max(5, c.optDouble("metros", 0));
                    // The break assumes curves are ordered by km. With largoM 2000, the first
                    // curve ending before 1950 m stops the pass.
                    if (f < largoM - MANIOBRA_ULTIMOS_M) break;   // de aquí para atrás todas están lejos del final
                    // NaN means no profile row fell inside the curve, and such a curve is kept.
                    double vF = velocidadEnMaximo(perfiles, k, f);
                    if (!Double.isNaN(vF) && vF < MANIOBRA_KMH) {
                        log.add("Quitada " + c.optString("texto") + " en km " + Almacen.km(c.optDouble("km"))
                                + ": maniobra al parar (" + Math.round(vF) + " km/h)");
                        curvas.remove(i);
                    }
                }
            }
            // 2) Golpe de volante: una curva de menos de CORTO_M metros con otra del lado contrario a no más de
            // PEGADA_M metros, antes o después, es el golpe y su contravolante. Se quita salvo que lleve algún
            // mod que no sea automático.
            for (int i = curvas.length() - 1; i >= 0; i--) {
                JSONObject c = curvas.getJSONObject(i);
                // A missing "metros" defaults to 99, so a curve with no length is never treated as
                // short.
                if (c.optDouble("metros", 99) >= CORTO_M) continue;
                if (c.optString("lado").isEmpty()) continue;
                double ini = c.optDouble("km") * 1000;
                double fin = ini + c.optDouble("metros", 0);
                boolean pegada = false;
                if (i > 0) {
                    JSONObject ant = curvas.getJSONObject(i - 1);
                    if (!ant.optString("lado").equals(c.optString("lado"))
                            && ini - (ant.optDouble("km") * 1000 + ant.optDouble("metros", 0)) <= PEGADA_M) pegada = true;
                }
                if (i + 1 < curvas.length()) {
                    JSONObject sig = curvas.getJSONObject(i + 1);
                    if (!sig.optString("lado").equals(c.optString("lado"))
                            && sig.optDouble("km") * 1000 - fin <= PEGADA_M) pegada = true;
                }
                // Un mod que no es automático la mantiene.
                JSONArray mods = c.optJSONArray("mods");
                boolean modManual = false;
                // modManual becomes true when any mod is not automatic according to
                // Detector.automatica, and that keeps the curve.
                if (mods != null) for (int m = 0; m < mods.length(); m++) {
                    if (!Detector.automatica(mods.optString(m))) modManual = true;
                }
                if (pegada && !modManual) {
                    log.add("Quitada " + c.optString("texto") + " en km " + Almacen.km(c.optDouble("km"))
                            + ": golpe de volante de " + Math.round(c.optDouble("metros", 0)) + " m (contravolante)");
                    // Si era la primera, la siguiente ya no enlaza con nada.
                    if (i == 0 && i + 1 < curvas.length()) {
                        JSONObject s = curvas.getJSONObject(i + 1);
                        s.remove("enlace");
                        s.put("texto", Almacen.texto(s));
                    }
                    curvas.remove(i);
                }
            }
            // 3) Dos vértices de la misma curva: si la siguiente enlaza con "CON" y tiene el mismo lado y el mismo
            // grado, se juntan en una y se anota.
            for (int i = 0; i + 1 < curvas.length(); i++) {
                JSONObject c = curvas.getJSONObject(i);
                JSONObject d = curvas.getJSONObject(i + 1);
                if (!"CON".equals(d.optString("enlace"))) continue;
                if (!c.optString("lado").equals(d.optString("lado"))) continue;
                // Curves with an empty grade are never merged.
                if (!c.optString("grado").equals(d.optString("grado")) || c.optString("grado").isEmpty()) continue;
                String textoAnt = c.optString("texto") + " + " + d.optString("texto");
                // The new length spans from the start of c to the end of d, e.g. c at 500 m and d
                // at 520 m with 30 m gives 50.
                c.put("metros", Math.round(d.optDouble("km") * 1000 + d.optDouble("metros", 0) - c.optDouble("km") * 1000));
                c.put("maximo", Math.max(c.optInt("maximo"), d.optInt("maximo")));
                // Turn is summed only when both curves carry a non-negative value.
                if (c.optDouble("giro", -1) >= 0 && d.optDouble("giro", -1) >= 0) c.put("giro", c.optLong("giro") + d.optLong("giro"));
                JSONArray m1 = c.optJSONArray("mods"), m2 = d.optJSONArray("mods");
                if (m1 == null) { m1 = new JSONArray(); c.put("mods", m1); }
                List<String> mods = new ArrayList<>();
                for (int k = 0; k < m1.length(); k++) mods.add(m1.optString(k));
                // d's mods are appended after c's, skipping duplicates.
                for (int k = 0; m2 != null && k < m2.length(); k++) if (!mods.contains(m2.optString(k))) mods.add(m2.optString(k));
                // "LARGA" goes first unless either long mod is already present.
                if (!mods.contains("LARGA") && !mods.contains("MUY LARGA")) mods.add(0, "LARGA");
                JSONArray nuevos = new JSONArray();
                for (String s : mods) nuevos.put(s);
                c.put("mods", nuevos);
                // The merged curve takes d's "despues", or loses its own when d has none.
                if (d.has("despues")) c.put("despues", d.optInt("despues")); else c.remove("despues");
                c.put("revisada", "dos vértices de la misma curva");
                c.put("texto", Almacen.texto(c));
                curvas.remove(i + 1);
                log.add("Juntadas " + textoAnt + " en km " + Almacen.km(c.optDouble("km")) + ": es una sola curva → " + c.optString("texto"));
                // Stepping back compares the merged curve with its new neighbour, so three linked
                // vertices collapse into one.
                i--;   // por si sigue otro más
            }
            // 4) Se numeran otra vez.
            for (int i = 0; i < curvas.length(); i++) curvas.getJSONObject(i).put("n", i + 1);
        } catch (Exception e) { }
        return log;
    }

    // La velocidad (km/h) en el punto del tramo con mayor valor absoluto en la columna 1 del perfil.
    static double velocidadEnMaximo(JSONArray perfiles, double desdeM, double hastaM) {
        // Starting mejor at -1 lets the first row in range win. Column 2 is compared with the
        // metre bounds and column 4 is scaled by 0.36, e.g. 100 gives 36.
        double mejor = -1, v = Double.NaN;
        for (int i = 0; perfiles != null && i < perfiles.length(); i++) {
            JSONArray f = perfiles.optJSONArray(i);
            if (f == null) continue;
            double metros = f.optDouble(2), grados = Math.abs(f.optDouble(1));
            // On equal values the first row found is kept.
            if (metros >= desdeM && metros <= hastaM && grados > mejor) { mejor = grados; v = f.optDouble(4) * 0.36; }
        }
        return v;
    }

    // Lo que iba de media por un tramo del perfil.
    static double velocidad(JSONArray perfiles, double desdeM, double hastaM) {
        // Plain mean of column 4 × 0.36 over rows whose column 2 lies inside the bounds, both ends
        // included.
        double s = 0; int n = 0;
        for (int i = 0; perfiles != null && i < perfiles.length(); i++) {
            JSONArray f = perfiles.optJSONArray(i);
            if (f == null) continue;
            double metros = f.optDouble(2);
            if (metros >= desdeM && metros <= hastaM) { s += f.optDouble(4) * 0.36; n++; }
        }
        // Returns NaN when no row falls inside the range, rather than dividing by zero.
        return n == 0 ? Double.NaN : s / n;
    }
}
