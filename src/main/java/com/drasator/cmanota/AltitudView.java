/*
 * Draws a tramo's altitude profile. poner takes the point list, drops points without altitude,
 * smooths the rest with a moving average and totals the climb and descent, then asks for a redraw.
 * onDraw scales the smoothed profile to the view's size and draws a filled line plus two labels.
 */
package com.drasator.cmanota;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.json.JSONArray;

/** El perfil de alturas del tramo: una línea y poco más. */
final class AltitudView extends View {

    /**
     * Four paints: the profile stroke, the gradient fill under it, the labels, and the baseline.
     */
    private final Paint linea = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint relleno = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint raya = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * distances and altitudes are parallel arrays of equal length. Both stay empty until poner
     * succeeds.
     */
    private double[] distances = new double[0], altitudes = new double[0];

    AltitudView(Context c) {
        super(c);
        linea.setStyle(Paint.Style.STROKE);
        linea.setColor(0xFF7DD3FC);
        linea.setStrokeJoin(Paint.Join.ROUND);
        txt.setColor(0xFF9AA3AD);
        txt.setFakeBoldText(true);
        raya.setColor(0xFF1C2330);
    }

    /** Cada punto trae la altura en la posición 2 y la distancia en la última. */
    boolean poner(JSONArray cinta) {
        // A null cinta yields empty arrays, so the method returns false.
        double[] distancias = new double[cinta == null ? 0 : cinta.length()];
        double[] altitudes = new double[distancias.length];
        int n = 0;
        for (int i = 0; i < distancias.length; i++) {
            JSONArray punto = cinta.optJSONArray(i);
            if (punto == null || punto.length() < 3) continue;
            double z = punto.optDouble(2, Double.NaN);
            // Points with a NaN or zero altitude are skipped and are not counted in n.
            if (Double.isNaN(z) || z == 0) continue;
            distancias[n] = punto.optDouble(punto.length() - 1);
            altitudes[n] = z;
            n++;
        }
        // With fewer than two valid points, both arrays are cleared, so onDraw draws nothing.
        if (n < 2) {
            distances = new double[0];
            this.altitudes = new double[0];
            return false;
        } else {
            distances = java.util.Arrays.copyOf(distancias, n);
            this.altitudes = new double[n];
        }
        // Media móvil de hasta 7 puntos para suavizar el perfil.
        for (int i = 0; i < n; i++) {
            double suma = 0;
            int c = 0;
            // The window i-3..i+3 is clipped at the ends, so the first point averages only 4
            // values. Values are read from the raw local array and written into the field.
            for (int j = Math.max(0, i - 3); j <= Math.min(n - 1, i + 3); j++) { suma += altitudes[j]; c++; }
            this.altitudes[i] = suma / c;
        }
        // Desnivel acumulado de subida y de bajada, sobre el perfil suavizado.
        sube = baja = 0;
        for (int i = 1; i < n; i++) {
            double dif = this.altitudes[i] - this.altitudes[i - 1];
            // Example: smoothed heights 100, 105, 102 give sube 5 and baja 3.
            if (dif > 0) sube += dif; else baja -= dif;
        }
        
        invalidate();
        return true;
    }

    private double sube, baja;

    @Override protected void onDraw(Canvas c) {
        int n = distances.length;
        if (n < 2) return;
        float d = getResources().getDisplayMetrics().density;
        float w = getWidth(), h = getHeight(), pad = 18 * d, base = h - 4 * d;
        double hmin = 1e9, hmax = -1e9;
        for (double z : altitudes) { hmin = Math.min(hmin, z); hmax = Math.max(hmax, z); }
        // The vertical range is at least 20 m, centred on the data. Example: hmin 100 and hmax 110
        // give hrango 20 and hbase 95.
        double hrango = Math.max(20, hmax - hmin), hbase = hmin - (hrango - (hmax - hmin)) / 2;

        // The horizontal range is at least 1, so the division below never has a zero span.
        double kmin = distances[0], kmax = Math.max(distances[n - 1], kmin + 1);

        c.drawColor(0xFF131820);
        c.drawLine(0, base, w, base, raya);

        android.graphics.Path perfil = new android.graphics.Path(), area = new android.graphics.Path();
        for (int i = 0; i < n; i++) {
            float x = (float) ((distances[i] - kmin) / (kmax - kmin) * w);
            float y = (float) (base - (altitudes[i] - hbase) / hrango * (base - pad));
            // The fill path starts on the baseline below the first point, so closing it encloses
            // the area under the line.
            if (i == 0) { perfil.moveTo(x, y); area.moveTo(x, base); }
            perfil.lineTo(x, y); area.lineTo(x, y);
        }
        // The fill runs back to the baseline at the right edge w and closes.
        area.lineTo(w, base); area.close();

        relleno.setShader(new android.graphics.LinearGradient(0, pad, 0, base,
                0x667DD3FC, 0x087DD3FC, android.graphics.Shader.TileMode.CLAMP));
        c.drawPath(area, relleno);
        linea.setStrokeWidth(2 * d);
        c.drawPath(perfil, linea);

        txt.setTextSize(11 * d);
        txt.setTextAlign(Paint.Align.LEFT);
        c.drawText("ALTITUD  " + Math.round(hmin) + "–" + Math.round(hmax) + " m",
                6 * d, 13 * d, txt);
        txt.setTextAlign(Paint.Align.RIGHT);
        c.drawText("↑ " + Math.round(sube) + " m   ↓ " + Math.round(baja) + " m",
                w - 6 * d, 13 * d, txt);
    }
}
