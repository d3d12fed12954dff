/*
 * Draws a signed rotation in degrees as a horizontal bar that fills from the centre, leftward for
 * negative values and rightward for positive ones, with 360 reaching the end of travel. poner
 * stores the angle and the threshold array and invalidates. onDraw reads only those two fields.
 * Each threshold is marked on both sides, the band between consecutive thresholds is labelled from
 * Ajustes.NOTAS, the band holding the current angle is enlarged, and an "H" sits past the last
 * threshold.
 */
package com.drasator.cmanota;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

/** Barra horizontal que muestra el giro actual: el relleno crece hacia
 *  izquierda o derecha según el sentido, con marcas en los umbrales de
 *  los Ajustes. */
final class BarraGiroView extends View {

    private static final float TOPE = 360f;          // fondo = una vuelta completa
    private final Paint fondo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint lleno = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centro = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint marca = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double grados;
    private int[] lim = Ajustes.POR_DEFECTO;

    BarraGiroView(Context c) {
        super(c);
        fondo.setColor(0xFF2A2E35);
        lleno.setColor(0xFFF32D21);
        centro.setColor(0xFFEEF1F4);
        marca.setColor(0xFF4B5563);
        txt.setColor(0xFF9AA3AD);
        txt.setTextAlign(Paint.Align.CENTER);
        txt.setTypeface(Typeface.DEFAULT_BOLD);
    }

    /**
     * A null array keeps the thresholds already in use; a non-null one is kept by reference, not
     * copied.
     */
    void poner(double g, int[] l) { grados = g; if (l != null) lim = l; invalidate(); }

    @Override protected void onMeasure(int ww, int hh) {
        setMeasuredDimension(MeasureSpec.getSize(ww), Ui.dp(getContext(), 48f));
    }

    @Override protected void onDraw(Canvas cv) {
        float d = getResources().getDisplayMetrics().density;
        float w = getWidth(), alto = 18 * d, y = 4 * d, cx = w / 2f;
        float mitad = cx - 10 * d;                     // recorrido útil por lado
        cv.drawRoundRect(new RectF(0, y, w, y + alto), alto / 2, alto / 2, fondo);
        // Angles beyond one turn are clamped, so -400 draws the same full left fill as -360.
        double g = Math.max(-TOPE, Math.min(TOPE, grados));
        // Example: with mitad 150 px and 90 degrees, the fill is 90/360*150 = 37.5 px to the right
        // of cx.
        float ancho = (float) (g / TOPE * mitad);      // con signo: negativo crece a la izquierda
        // Fills under one pixel, zero included, are not drawn.
        if (Math.abs(ancho) > 1) {
            // For negative g, ancho is negative, so cx + ancho becomes the left edge and the
            // rectangle stays ordered left to right.
            RectF r = g < 0 ? new RectF(cx + ancho, y, cx, y + alto)
                            : new RectF(cx, y, cx + ancho, y + alto);
            cv.drawRoundRect(r, alto / 2, alto / 2, lleno);
        }
        // Umbrales a derecha e izquierda
        txt.setTextSize(11 * d);
        // Each label sits between lim[i-1] and lim[i], so NOTAS must hold at least lim.length
        // entries.
        for (int i = 1; i < lim.length; i++) {
            // Thresholds above 360 are pinned to the end of travel.
            float pos = Math.min(1f, lim[i] / TOPE) * mitad;
            for (int lado = -1; lado <= 1; lado += 2) {
                float x = cx + lado * pos;
                cv.drawRect(x - d, y, x + d, y + alto, marca);
                // Nota del tramo entre el umbral anterior y este; se resalta
                // la del lado y tramo en que cae el giro actual.
                float posAnt = Math.min(1f, lim[i - 1] / TOPE) * mitad;
                // Zero counts as the right side, and an angle below lim[0] highlights no band.
                boolean enEste = (lado == (grados < 0 ? -1 : 1))
                        && Math.abs(grados) >= lim[i - 1] && Math.abs(grados) < lim[i];
                // Colour and size are set for every label, so one label's highlight never carries
                // over to the next.
                txt.setColor(enEste ? 0xFFEEF1F4 : 0xFF9AA3AD);
                txt.setTextSize((enEste ? 15 : 11) * d);
                cv.drawText(Ajustes.NOTAS[i], cx + lado * (posAnt + pos) / 2f, y + alto + 14 * d, txt);
            }
        }
        // Más allá del último umbral: una "H" a cada lado, resaltada la del
        // sentido del giro cuando se supera ese umbral.
        float posH = Math.min(1f, lim[lim.length - 1] / TOPE) * mitad;
        boolean enH = Math.abs(grados) >= lim[lim.length - 1];
        txt.setColor(enH && grados < 0 ? 0xFFEEF1F4 : 0xFF9AA3AD);
        txt.setTextSize((enH && grados < 0 ? 15 : 11) * d);
        // Each "H" is centred between the last threshold mark and the end of travel.
        cv.drawText("H", cx - (posH + mitad) / 2f, y + alto + 14 * d, txt);
        txt.setColor(enH && grados > 0 ? 0xFFEEF1F4 : 0xFF9AA3AD);
        txt.setTextSize((enH && grados > 0 ? 15 : 11) * d);
        cv.drawText("H", cx + (posH + mitad) / 2f, y + alto + 14 * d, txt);
        // Línea central ancla
        float s = 2.5f * d;
        // The anchor runs from the top of the view to y below the bar, so it sticks out past the
        // track on both sides.
        cv.drawRoundRect(new RectF(cx - s, 0, cx + s, y + alto + y), d * 2, d * 2, centro);
    }
}
