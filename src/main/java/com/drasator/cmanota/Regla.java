/*
 * Holds a reference route as parallel arrays of latitude, longitude, altitude and metres along the
 * route. The constructor converts every point once into a flat local metre grid whose origin is
 * the first point. proyectar uses that grid to turn a live position into a distance along the
 * route. de reads the saved JSON form and crear builds one from a recording. promediar returns a
 * new JSON form with the count raised by one and leaves this object unchanged. The only mutable
 * state is ultimo, which each successful proyectar call moves so the next search can start near
 * it.
 */
package com.drasator.cmanota;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Referencia de un recorrido: sitúa cada lectura en metros a lo largo de él.
final class Regla {
    /**
     * The four arrays share one index per point; largo reads the last entry of m as the route
     * length, so it assumes the last point is the farthest.
     */
    private final double[] lat, lon, alt, m;
    /**
     * Number of recordings already averaged into the points; promediar uses it as the weight of
     * the stored values.
     */
    private final int n;
    private final double lat0, lon0, kx, ky;
    private final double[] x, y;          // puntos de la ruta en metros locales
    private int ultimo = 0;               // índice del último tramo encontrado

    private Regla(double[] lat, double[] lon, double[] alt, double[] m, int n) {
        this.lat = lat; this.lon = lon; this.alt = alt; this.m = m; this.n = n;
        lat0 = lat[0]; lon0 = lon[0];
        // Flat-earth approximation: ky is metres per degree of latitude, and kx shrinks metres per
        // degree of longitude by the cosine of the origin latitude, e.g. at 60° kx is 111320 × 0.5
        // = 55660.
        ky = 110540.0; kx = 111320.0 * Math.cos(Math.toRadians(lat0));
        x = new double[lat.length]; y = new double[lat.length];
        // Precomputing x and y means proyectar needs no trigonometry per call.
        for (int i = 0; i < lat.length; i++) { x[i] = (lon[i] - lon0) * kx; y[i] = (lat[i] - lat0) * ky; }
    }

    // El archivo guardado: {"n":número de grabaciones promediadas,"p":[[lat,lon,altura,metros],...]}.
    static Regla de(JSONObject j) {
        JSONObject r = j.optJSONObject("referencia");
        if (r == null) return null;
        JSONArray p = r.optJSONArray("p");
        // Callers must handle null, returned both here and when "referencia" is missing.
        if (p == null || p.length() < 10) return null;     // recorrido demasiado corto
        int k = p.length();
        double[] lat = new double[k], lon = new double[k], alt = new double[k], m = new double[k];
        for (int i = 0; i < k; i++) {
            JSONArray f = p.optJSONArray(i);
            lat[i] = f.optDouble(0); lon[i] = f.optDouble(1);
            alt[i] = f.optDouble(2); m[i] = f.optDouble(3);
        }
        // A stored form without "n" counts as a single recording.
        return new Regla(lat, lon, alt, m, r.optInt("n", 1));
    }

    // Una referencia con puntos ya montados.
    static Regla deArrays(double[] lat, double[] lon, double[] alt, double[] m) {
        // The arrays are kept as given, not copied, with a count of 1.
        return new Regla(lat, lon, alt, m, 1);
    }

    // Longitud de la ruta.
    double largo() { return m[m.length - 1]; }

    // Crea una referencia nueva a partir de una grabación (columnas 0, 1, 2 y 6).
    static JSONObject crear(JSONArray rec) {
        // Each row keeps only columns 0, 1, 2 and 6. The result is the inner object with "n" and
        // "p", which de expects under the "referencia" key. Any failure while reading a row
        // returns null.
        JSONArray p = new JSONArray();
        try {
            for (int i = 0; i < rec.length(); i++) {
                JSONArray f = rec.getJSONArray(i);
                p.put(new JSONArray().put(f.optDouble(0)).put(f.optDouble(1))
                        .put(f.optDouble(2)).put(f.optDouble(6)));   // lat,lon,altura,metros
            }
            return new JSONObject().put("n", 1).put("p", p);
        } catch (Exception e) { return null; }
    }


    // Dónde está el coche: la distancia en metros desde el inicio del recorrido, o NaN si está lejos de él.
    double proyectar(double la, double lo) {
        // The position goes into the same local grid as the route points.
        double px = (lo - lon0) * kx, py = (la - lat0) * ky;
        double mejor = Double.MAX_VALUE, mt = 0; int mk = -1;
        // Primero busca en una ventana cerca de donde iba (se ahorra recorrerlo todo). Si no está ahí,
        // busca en todo el recorrido.
        int d = Math.max(0, ultimo - 300);
        // The window runs from 300 segments behind to 600 ahead of the last match. It ends at
        // length − 2 because segment k also reads point k + 1.
        int h = Math.min(x.length - 2, ultimo + 600);
        // The second pass runs only when the window found nothing within 60 m; it then scans the
        // whole route.
        for (int pase = 0; pase < 2 && mk < 0; pase++) {
            if (pase == 1) { d = 0; h = x.length - 2; }
            for (int k = d; k <= h; k++) {
                double ax = x[k], ay = y[k], bx = x[k + 1] - ax, by = y[k + 1] - ay;
                double l2 = bx * bx + by * by;
                // t is the clamped position along the segment, and a zero-length segment takes t =
                // 0. Example: A=(0,0), B=(10,0), P=(4,3) gives t = 0.4 and a squared distance of
                // 9.
                double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * bx + (py - ay) * by) / l2));
                double ex = ax + t * bx - px, ey = ay + t * by - py;
                double d2 = ex * ex + ey * ey;
                if (d2 < mejor) { mejor = d2; mt = t; mk = k; }
            }
            // The loop compares squared distances, so the square root is taken only once per pass.
            if (Math.sqrt(mejor) > 60) mk = -1;   // a más de 60 m no vale
        }
        if (mk < 0) return Double.NaN;            // lejos del recorrido
        // ultimo changes only on a match, so a miss keeps the old window for the next call.
        ultimo = mk;                              // la próxima vez empieza por aquí
        // Interpolates metres along the segment, e.g. m[k]=100, m[k+1]=110, t=0.4 gives 104.
        return m[mk] + mt * (m[mk + 1] - m[mk]);
    }

    // Entra otra grabación del mismo recorrido: mezcla sus puntos con los ya guardados, en la misma posición en metros.
    JSONObject promediar(JSONArray rec) {
        Map<Long, JSONArray> cerca = new HashMap<>();
        for (int i = 0; i < rec.length(); i++) {
            JSONArray f = rec.optJSONArray(i);
            // Rows are keyed by column 6 rounded to whole metres; a later row with the same
            // rounded value replaces an earlier one.
            if (f != null) cerca.put(Math.round(f.optDouble(6)), f);   // por metros redondeados
        }
        JSONArray p = new JSONArray();
        try {
            for (int i = 0; i < lat.length; i++) {
                // A reference point with no row at its rounded metre keeps its stored values.
                JSONArray f = cerca.get(Math.round(m[i]));
                double la = lat[i], lo = lon[i], al = alt[i];
                if (f != null) {   // media ponderada con lo que ya había de ese punto en metros
                    // Weighted mean, e.g. n=3, stored 10, new 14 gives (30 + 14) / 4 = 11.
                    la = (la * n + f.optDouble(0)) / (n + 1);
                    lo = (lo * n + f.optDouble(1)) / (n + 1);
                    al = (al * n + f.optDouble(2)) / (n + 1);
                }
                // Coordinates are rounded to 7 decimals and altitude to 0.1 m; metres stay as
                // stored.
                p.put(new JSONArray().put(Math.round(la * 1e7) / 1e7).put(Math.round(lo * 1e7) / 1e7)
                        .put(Math.round(al * 10) / 10.0).put(m[i]));
            }
            // A Regla must be rebuilt from this object before the averaged points are used.
            return new JSONObject().put("n", n + 1).put("p", p);
        } catch (Exception e) { return null; }
    }
}
