/*
 * Draws a small silhouette of a stage route, colouring each segment by the grade of the note that
 * covers that distance in the last pass. poner cuts the route down to about 300 points and
 * projects latitude and longitude onto a flat plane. It also picks a colour for each point, then
 * acostar computes a rotated copy that lies lengthwise. onDraw fits either copy into the view at
 * one scale for both axes. Until poner provides at least two points, a dashed sample curve is
 * drawn instead.
 */
package com.drasator.cmanota;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

/** Mini-mapa del tramo, coloreado según las notas de la última pasada.
 *  Por defecto lo ACOSTA (eje más largo en horizontal): aquí solo
 *  importa la silueta. */
final class MiniMapa extends View {
    /**
     * Projected points: x is longitude scaled by the cosine of the first latitude, and y is
     * negated latitude so north is up.
     */
    private float[] pointsX = new float[0], pointsY = new float[0];
    /**
     * col[i] colours the segment from point i to point i+1.
     */
    private int[] col = new int[0];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Si false, dibuja el trazado con la orientación original en vez de
     *  acostarlo. */
    boolean girar = true;

    /**
     * Rotated copy filled by acostar; it has the same length as pointsX.
     */
    private float[] rotatedX = new float[0], rotatedY = new float[0];

    MiniMapa(Context c) {
        super(c);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    void poner(JSONObject tramo) {
        JSONArray trazado = MapaView.trazado(tramo);
        JSONObject pas = Almacen.ultimaPasada(tramo);
        JSONArray notas = pas == null ? new JSONArray() : pas.optJSONArray("notas");
        final int MAX = 300;
        int n = trazado == null ? 0 : trazado.length();
        // paso keeps about MAX points: for n=1000, paso=3 and m=999/3+1=334; for n=600, paso=2 and
        // m=300.
        int paso = Math.max(1, n / MAX);
        int m = n == 0 ? 0 : (n - 1) / paso + 1;
        pointsX = new float[m];
        pointsY = new float[m];
        col = new int[m];
        // Scaling longitude by the cosine of the first point's latitude makes east-west and
        // north-south distances comparable; that single latitude is used for the whole route.
        double cosLat = n > 0 ? Math.cos(Math.toRadians(trazado.optJSONArray(0).optDouble(0))) : 1.0;
        int k = 0;
        for (int i = 0; i < n && k < m; i += paso, k++) {
            JSONArray pt = trazado.optJSONArray(i);
            pointsX[k] = (float) (pt.optDouble(1) * cosLat);
            pointsY[k] = (float) -pt.optDouble(0);     // norte arriba
            // The last value of each point is its distance along the route, in the same unit as
            // the note's km times 1000.
            double d = pt.optDouble(pt.length() - 1);
            col[k] = 0xFF4B5563;
            for (int j = 0; notas != null && j < notas.length(); j++) {
                JSONObject nt = notas.optJSONObject(j);
                double inicio = nt.optDouble("km") * 1000;
                // A note covers from its start to its start plus its length, with at least 15 and
                // 30 when metros is missing; a note at km 1.2 with metros 10 covers 1200 to 1215.
                double fin = inicio + Math.max(15, nt.optDouble("metros", 30));
                // The first matching note with a non-empty grade wins; notes without a grade never
                // colour a point.
                if (d >= inicio && d <= fin && !nt.optString("grado").isEmpty()) {
                    col[k] = MapaView.color(nt.optString("grado")); break;
                }
            }
        }
        acostar();
        invalidate();
    }

    /** Hallazgo del ángulo de acostado: busca el que hace el trazado más
     *  largo que ancho (eje principal horizontal), en pasos de 3 grados. */
    private void acostar() {
        int m = pointsX.length;
        rotatedX = new float[m];
        rotatedY = new float[m];
        // With fewer than two points the rotated arrays stay all zero, and onDraw draws the sample
        // curve instead.
        if (m < 2) return;
        double mejor = 0, mejorRazon = -1;
        // Tries 0 to 177 degrees; 180 and beyond are not needed, because a half turn gives the
        // same width-to-height ratio.
        for (int d = 0; d < 180; d += 3) {
            double r = Math.toRadians(d), co = Math.cos(r), si = Math.sin(r);
            double minX = 1e18, maxX = -1e18, minY = 1e18, maxY = -1e18;
            for (int i = 0; i < m; i++) {
                float xx = pointsX[i], yy = pointsY[i];
                double a = xx * co - yy * si, b = xx * si + yy * co;
                minX = Math.min(minX, a); maxX = Math.max(maxX, a);
                minY = Math.min(minY, b); maxY = Math.max(maxY, b);
            }
            // The guard avoids dividing by zero when all points lie on one horizontal line at that
            // angle.
            double razon = (maxX - minX) / Math.max(1e-12, maxY - minY);
            if (razon > mejorRazon) { mejorRazon = razon; mejor = r; }
        }
        double co = Math.cos(mejor), si = Math.sin(mejor);
        for (int i = 0; i < m; i++) {
            rotatedX[i] = (float) (pointsX[i] * co - pointsY[i] * si);
            rotatedY[i] = (float) (pointsX[i] * si + pointsY[i] * co);
        }
        // El tramo se presenta empezando a la izquierda: si quedó
        // invertido, se gira media vuelta.
        if (rotatedX[0] > rotatedX[m - 1]) {
            // Negating both coordinates is a half turn, so the shape is not mirrored.
            for (int i = 0; i < m; i++) { rotatedX[i] = -rotatedX[i]; rotatedY[i] = -rotatedY[i]; }
        }
    }

    @Override
    protected void onDraw(Canvas cv) {
        float dens = getResources().getDisplayMetrics().density;
        float w = getWidth(), h = getHeight();
        float pad = 12 * dens;
        Paint bg = new Paint(); bg.setColor(0xFF10141A);
        cv.drawRect(0, 0, w, h, bg);

        paint.setStrokeWidth(2.4f * dens);
        float[] dx = pointsX, dy = pointsY;
        if (pointsX.length < 2) {
            // Sin trazado: curva de ejemplo punteada
            paint.setColor(0xFF4B5563);
            paint.setPathEffect(new DashPathEffect(new float[]{5 * dens, 4 * dens}, 0));
            Path p = new Path();
            p.moveTo(pad, h * 0.55f);
            p.cubicTo(w * 0.3f, h * 0.15f, w * 0.45f, h * 0.9f, w * 0.65f, h * 0.5f);
            p.cubicTo(w * 0.78f, h * 0.25f, w * 0.88f, h * 0.4f, w - pad, h * 0.3f);
            cv.drawPath(p, paint);
            paint.setPathEffect(null);
            return;
        }
        // When girar is false, the projected points are drawn without rotation.
        if (girar) { dx = rotatedX; dy = rotatedY; }
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < dx.length; i++) {
            minX = Math.min(minX, dx[i]); maxX = Math.max(maxX, dx[i]);
            minY = Math.min(minY, dy[i]); maxY = Math.max(maxY, dy[i]);
        }
        // One scale for both axes keeps the shape undistorted, and the tighter axis wins. A 3x1
        // data box in a 300x76 px usable area gives scales 100 and 76, so 76 is used.
        float esc = Math.min((w - 2 * pad) / Math.max(1e-9f, maxX - minX),
                             (h - 2 * pad) / Math.max(1e-9f, maxY - minY));
        // The offsets centre the scaled shape in both directions.
        float ox = (w - (maxX - minX) * esc) / 2, oy = (h - (maxY - minY) * esc) / 2;
        for (int i = 0; i + 1 < dx.length; i++) {
            // The segment takes the colour of its starting point.
            paint.setColor(col[i]);
            cv.drawLine(ox + (dx[i] - minX) * esc, oy + (dy[i] - minY) * esc,
                        ox + (dx[i + 1] - minX) * esc, oy + (dy[i + 1] - minY) * esc, paint);
        }
    }
}
