package com.drasator.cmanota;

import org.json.JSONArray;
import org.json.JSONObject;

/** El registro en crudo del volante de una pasada, muestra a muestra: lo lee Revisor. */
final class Crudo {

    private Crudo() {}

    /**
     * Añade a "crudo" de la pasada la fila [t, grados, metros, g lateral, velocidad en m/s × 10].
     * Una muestra con algún NaN no se apunta.
     */
    static void apuntar(JSONObject pasada, long t, double grados, double metros, double gLat, double vel) {
        if (Double.isNaN(grados + metros + gLat + vel)) return;
        try {
            JSONArray crudo = pasada.optJSONArray("crudo");
            if (crudo == null) pasada.put("crudo", crudo = new JSONArray());
            crudo.put(new JSONArray().put(t).put(Math.round(grados)).put(Math.round(metros))
                .put(gLat).put(Math.round(vel * 10)));
        } catch (Exception ignorar) { }
    }
}
