/*
 * Draws a steering wheel whose ring, top marker and three spokes are turned by the angle last
 * passed to poner, with the hub and labels drawn upright on top. Every size is a fraction of one
 * radius R, which is worked out again on each draw from the view's current size. So the same
 * drawing fills whatever space the layout gives it.
 */
package com.drasator.cmanota;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

/** Volante: el aro se dibuja girado según los grados del giro que hay que dar. */
final class VolanteView extends View {
    private final Paint aroFondo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint aro = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint radio = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cinta = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint buje = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sub = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double grados;

    VolanteView(Context c) {
        super(c);
        aroFondo.setStyle(Paint.Style.STROKE); aroFondo.setColor(0xFF2A2E35);
        aro.setStyle(Paint.Style.STROKE); aro.setColor(0xFF3A414B);
        radio.setStyle(Paint.Style.STROKE); radio.setColor(0xFF3A414B); radio.setStrokeCap(Paint.Cap.ROUND);
        cinta.setColor(0xFFF32D21);
        buje.setColor(0xFF262B33);
        txt.setColor(0xFFEEF1F4); txt.setTextAlign(Paint.Align.CENTER);
        txt.setTypeface(Typeface.DEFAULT_BOLD);
        sub.setColor(0xFF9AA3AD); sub.setTextAlign(Paint.Align.CENTER);
        sub.setTypeface(Typeface.DEFAULT_BOLD);
    }

    /**
     * Stores the angle and invalidates the view, so the next onDraw repaints the wheel at that
     * rotation.
     */
    void poner(double deg) { grados = deg; invalidate(); }

    @Override protected void onMeasure(int anchoSpec, int altoSpec) {
        // Height is the full width capped at 250dp, so a 400dp-wide view gets a 250dp-tall drawing
        // area.
        int ch = Math.min(MeasureSpec.getSize(anchoSpec), Ui.dp(getContext(), 250f));
        setMeasuredDimension(MeasureSpec.getSize(anchoSpec), ch);
    }

    @Override protected void onDraw(Canvas cv) {
        final float w = getWidth(), h = getHeight();
        final float cx = w / 2f, cy = h / 2f;
        // R is half the shorter side less a 14dp margin, so the wheel fits the smaller dimension.
        final float R = Math.min(w, h) / 2f - Ui.dp(getContext(), 14f);

        // Stroke widths follow R and are set on every draw because R changes with the view's size.
        aroFondo.setStrokeWidth(R * 0.26f);
        aro.setStrokeWidth(R * 0.18f);
        radio.setStrokeWidth(R * 0.2f);

        cv.save();
        // Only what is drawn between save and restore is turned. A positive angle turns it
        // clockwise.
        cv.rotate((float) grados, cx, cy);
        cv.drawCircle(cx, cy, R, aroFondo);
        cv.drawCircle(cx, cy, R, aro);
        // Marker straddles the top of the ring, 0.18R wide and 0.26R tall, the same as the
        // background stroke, so it turns with the wheel.
        cv.drawRoundRect(new RectF(cx - R * 0.09f, cy - R - R * 0.13f, cx + R * 0.09f, cy - R + R * 0.13f),
                R * 0.036f, R * 0.036f, cinta);
        cv.drawLine(cx, cy, cx - R * 0.85f, cy + R * 0.25f, radio);
        cv.drawLine(cx, cy, cx + R * 0.85f, cy + R * 0.25f, radio);
        cv.drawLine(cx, cy, cx, cy + R * 0.9f, radio);
        // Restoring before drawing the hub and text keeps the labels level whatever the angle.
        cv.restore();

        cv.drawCircle(cx, cy, R * 0.36f, buje);
        txt.setTextSize(R * 0.25f);
        // Shows only the rounded size of the angle, so -12.6 prints as 13°. The side is given by
        // the word below it.
        cv.drawText(Math.round(Math.abs(grados)) + "°", cx, cy + R * 0.06f, txt);
        sub.setTextSize(R * 0.10f);
        // Angles under 3° either way count as straight, so -2.4 reads "recto" and -3 reads
        // "izquierda".
        final String dir = Math.abs(grados) < 3 ? "recto" : (grados < 0 ? "izquierda" : "derecha");
        cv.drawText(dir, cx, cy + R * 0.2f, sub);
    }
}
