package com.drasator.cmanota;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Un tramo de prueba (recto hacia el norte desde SALIDA) y ayudas para tocar la pantalla. */
final class UnTramo {
    static final double LAT = 41.9, LON = 2.3;

    private UnTramo() {}

    /** Latitud a m metros al norte de la salida (la misma escala que Regla). */
    static double lat(double m) { return LAT + m / 110540.0; }

    /** Fila de traza: lat, lon, altura, km/h, hora, volante, metros. */
    static JSONArray punto(double m) throws Exception {
        return new JSONArray().put(lat(m)).put(LON).put(100 + m / 10).put(60).put(1_700_000_000_000L + (long) m * 60)
            .put(0).put(m);
    }

    static JSONObject nota(int n, double km, String lado, String grado, int maximo) throws Exception {
        JSONObject o = new JSONObject().put("n", n).put("km", km).put("lat", lat(km * 1000)).put("lon", LON)
            .put("lado", lado).put("grado", grado).put("mods", new JSONArray()).put("maximo", maximo)
            .put("entrada", maximo).put("metros", 40).put("giro", -1);
        return o.put("texto", Almacen.texto(o));
    }

    /** Pasada con traza de 'metros' (un punto cada 10 m) y sus notas. */
    static JSONObject pasada(int n, int metros, JSONObject... notas) throws Exception {
        JSONArray t = new JSONArray(), ns = new JSONArray();
        for (int m = 0; m <= metros; m += 10) t.put(punto(m));
        for (JSONObject o : notas) ns.put(o);
        return new JSONObject().put("n", n).put("notas", ns).put("traza", t).put("metros", metros);
    }

    /** Tramo guardado con sus pasadas. */
    static JSONObject guardar(Context c, String id, JSONObject... pasadas) throws Exception {
        JSONObject t = Almacen.nuevo(id, "Coll de Pal", "Rally Prueba", 12, 34, 12.34);
        for (JSONObject p : pasadas) t.getJSONArray("pasadas").put(p);
        Almacen.guardar(c, t);
        return t;
    }

    /** La primera vista con ese texto (o que lo contiene, si 'parte'). */
    static View ver(View v, String texto, boolean parte) {
        if (v instanceof TextView) {
            String s = ((TextView) v).getText().toString();
            if (parte ? s.contains(texto) : s.equals(texto)) return v;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = ver(((ViewGroup) v).getChildAt(i), texto, parte);
                if (r != null) return r;
            }
        return null;
    }

    /** Pulsa la vista con ese texto, o la primera de sus madres que atienda el toque. */
    static void pulsar(View raiz, String texto) {
        View v = ver(raiz, texto, false);
        if (v == null) throw new AssertionError("no se ve «" + texto + "»");
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    static <T extends View> T buscar(View v, Class<T> clase) {
        if (clase.isInstance(v)) return clase.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T r = buscar(((ViewGroup) v).getChildAt(i), clase);
                if (r != null) return r;
            }
        return null;
    }
}
