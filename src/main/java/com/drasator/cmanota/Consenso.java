package com.drasator.cmanota;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** La pasada buena: junta las notas de todas las pasadas de un tramo en una sola. */
final class Consenso {

    private Consenso() {}

    /** Metros entre dos notas del mismo lado para que sean la misma curva (como el cuaderno). */
    private static final double MISMO_KM = 25.0;

    /**
     * Una pasada nueva con una nota por curva. Si las pasadas leen distinto una curva, se queda la
     * más cerrada (conservadora) o la más abierta, y la nota lleva "dudosa" con lo que leyó cada
     * una. null si no hay al menos 2 pasadas con notas. No toca el tramo: trabaja sobre una copia.
     */
    static JSONObject combinar(JSONObject tramo, int[] limites, boolean conservadora) {
        try {
            JSONArray pasadas = new JSONObject(tramo.toString()).optJSONArray("pasadas");
            List<JSONObject> fuentes = new ArrayList<>();
            for (int i = 0; pasadas != null && i < pasadas.length(); i++) {
                JSONObject p = pasadas.getJSONObject(i);
                JSONArray notas = p.optJSONArray("notas");
                if (notas != null && notas.length() > 0) {
                    if (!p.has("n")) p.put("n", i + 1);
                    fuentes.add(p);
                }
            }
            int np = fuentes.size();
            if (np < 2) return null;

            // Cada curva es una fila con la nota de cada pasada (o null): la nota se junta con la
            // curva más cercana del mismo lado que esa pasada aún no tenga.
            List<JSONObject[]> curvas = new ArrayList<>();
            for (int f = 0; f < np; f++) {
                JSONArray notas = fuentes.get(f).getJSONArray("notas");
                for (int i = 0; i < notas.length(); i++) {
                    JSONObject nota = notas.getJSONObject(i);
                    // la nota según la tabla actual, salvo las escritas a mano
                    if (nota.has("maximo") && !nota.optString("grado").isEmpty()
                            && !nota.optBoolean("editada")) {
                        String g = Detector.gradoTabla(limites, nota.optInt("maximo"));
                        if (!g.equals(nota.optString("grado")))
                            nota.put("grado", g).put("texto", Almacen.texto(nota));
                    }
                    JSONArray libres = new JSONArray();
                    for (JSONObject[] c : curvas) if (c[f] == null) libres.put(primera(c));
                    JSONObject cerca = Almacen.cercana(libres, nota.optDouble("km"),
                        nota.optString("lado"), MISMO_KM);
                    JSONObject[] fila = null;
                    for (JSONObject[] c : curvas) if (c[f] == null && primera(c) == cerca) fila = c;
                    if (fila == null) curvas.add(fila = new JSONObject[np]);
                    fila[f] = nota;
                }
            }

            List<JSONObject> salida = new ArrayList<>();
            for (JSONObject[] c : curvas) {
                JSONObject elegida = null;
                int mejor = -1, cuantas = 0;
                double km = 0;
                boolean distintas = false;
                StringBuilder leido = new StringBuilder();
                for (int f = 0; f < np; f++) {
                    JSONObject n = c[f];
                    // una pasada que acabó antes de la curva no la leyó: no cuenta en ella
                    if (n == null && fuentes.get(f).has("metros")
                            && fuentes.get(f).optDouble("metros") / 1000 < primera(c).optDouble("km")) continue;
                    leido.append(leido.length() == 0 ? "" : " · ").append(fuentes.get(f).optInt("n"))
                        .append("ª: ").append(n == null ? "sin nota" : n.optString("texto"));
                    if (n == null) { distintas = true; continue; }
                    cuantas++;
                    km += n.optDouble("km");
                    if (!Almacen.clave(n).equals(Almacen.clave(primera(c)))) distintas = true;
                    // posición en ORDEN: más alta, más cerrada; las de grado desconocido no eligen
                    int p = Detector.posicion(n.optString("grado"));
                    if (elegida == null || p >= 0 && (mejor < 0 || (conservadora ? p > mejor : p < mejor))) {
                        elegida = n;
                        mejor = p;
                    }
                }
                elegida.put("km", Math.round(km / cuantas * 1000) / 1000.0);
                for (String k : new String[]{"aceptada", "nueva", "cambiada_prueba", "antes_era", "dudosa"})
                    elegida.remove(k);
                if (!elegida.optBoolean("editada")) elegida.put("texto", Almacen.texto(elegida));
                if (distintas) elegida.put("dudosa", leido.toString());
                salida.add(elegida);
            }
            salida.sort((a, b) -> Double.compare(a.optDouble("km"), b.optDouble("km")));
            JSONArray notas = new JSONArray();
            for (JSONObject n : salida) notas.put(n.put("n", notas.length() + 1));

            // el trazado y los metros, de la última pasada que no sea de prueba y tenga trazado
            // (como Almacen.pasadaCantada); si no la hay, de la última que tenga trazado
            JSONObject origen = fuentes.get(np - 1), deVerdad = null;
            for (JSONObject p : fuentes) {
                JSONArray traza = p.optJSONArray("traza");
                if (traza != null && traza.length() >= 2) {
                    origen = p;
                    if (!p.optBoolean("prueba")) deVerdad = p;
                }
            }
            if (deVerdad != null) origen = deVerdad;
            JSONObject buena = new JSONObject().put("n", Almacen.siguienteN(tramo))
                .put("notas", notas).put("metros", origen.optDouble("metros", 0));
            if (origen.has("traza")) buena.put("traza", origen.get("traza"));
            return buena;
        } catch (Exception e) { return null; }
    }

    /** La primera nota de una curva: con ella se comparan las de las demás pasadas. */
    private static JSONObject primera(JSONObject[] curva) {
        for (JSONObject n : curva) if (n != null) return n;
        return null;
    }
}
