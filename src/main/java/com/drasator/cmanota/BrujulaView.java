/*
 * Draws a compass dial whose ring letters rotate against the heading while a fixed arrow points to
 * the top of the view, with the degrees and compass point written underneath. poner stores the
 * heading and invalidates, and any negative value shows the no-signal state.
 */
package com.drasator.cmanota;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;

/** Brújula simple: esfera que gira con el rumbo, flecha fija. */
final class BrujulaView extends View {

    private final Paint aro = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint letra = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint norte = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint flecha = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float rumbo = -1;     // -1 = sin señal

    BrujulaView(Context c) {
        super(c);
        aro.setStyle(Paint.Style.STROKE);
        aro.setColor(0xFF3A414B);
        aro.setStrokeWidth(Ui.dp(c, 2f));
        letra.setColor(0xFF9AA3AD);
        letra.setTextAlign(Paint.Align.CENTER);
        letra.setTypeface(Typeface.DEFAULT_BOLD);
        norte.setColor(0xFFF32D21);
        norte.setTextAlign(Paint.Align.CENTER);
        norte.setTypeface(Typeface.DEFAULT_BOLD);
        flecha.setColor(0xFFEEF1F4);
        txt.setColor(0xFFEEF1F4);
        txt.setTextAlign(Paint.Align.CENTER);
        txt.setTypeface(Typeface.DEFAULT_BOLD);
    }

    void poner(float rumbo) { this.rumbo = rumbo; invalidate(); }

    static String punto(float g) {
        String[] rosa = {"N", "NE", "E", "SE", "S", "SO", "O", "NO"};
        // Wraps any input, negative included, into 0..360 and rounds to the nearest 45-degree
        // sector. For example, 350 gives 7.78, which rounds to 8 and wraps to "N", while -30
        // becomes 330, then 7.33, then "NO".
        return rosa[(int) Math.round(((g % 360) + 360) % 360 / 45) % 8];
    }

    @Override protected void onMeasure(int ww, int hh) {
        int lado = Ui.dp(getContext(), 84f);
        // The view is a square dial plus extra height for the text line. onDraw uses the width for
        // both centre coordinates, so the dial fills the top square.
        setMeasuredDimension(lado, lado + Ui.dp(getContext(), 20f));
    }

    @Override protected void onDraw(Canvas cv) {
        float d = getResources().getDisplayMetrics().density;
        float cx = getWidth() / 2f, cy = getWidth() / 2f, r = cx - 4 * d;
        cv.drawCircle(cx, cy, r, aro);
        letra.setTextSize(11 * d);
        norte.setTextSize(12 * d);
        cv.save();
        // Turning by minus the heading brings the dial's N back toward heading zero; with no
        // signal the dial stays unrotated.
        cv.rotate(rumbo < 0 ? 0 : -rumbo, cx, cy);
        String[] pt = {"N", "E", "S", "O"};
        for (int i = 0; i < 4; i++) {
            cv.save();
            // Each letter is drawn at the top of the ring in a frame turned a further i*90
            // degrees, giving N, E, S, O clockwise.
            cv.rotate(i * 90, cx, cy);
            cv.drawText(pt[i], cx, cy - r + 14 * d, i == 0 ? norte : letra);
            cv.restore();
        }
        // Restoring here keeps the arrow and the text line out of the dial rotation.
        cv.restore();
        // Flecha fija hacia arriba (= rumbo superior del móvil)
        Path ap = new Path();
        ap.moveTo(cx, cy - r * 0.5f);
        ap.lineTo(cx - 8 * d, cy + r * 0.3f);
        ap.lineTo(cx + 8 * d, cy + r * 0.3f);
        ap.close();
        cv.drawPath(ap, flecha);
        txt.setTextSize(12 * d);
        String linea = rumbo < 0 ? "rumbo —" : (Math.round(rumbo) + "° " + punto(rumbo));
        cv.drawText(linea, cx, getHeight() - 4 * d, txt);
    }
}
