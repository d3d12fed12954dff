/*
 * Draws one of seven outline pictograms, chosen by tipo, on a 24-unit design grid scaled to a
 * square of lado pixels. A single stroked paint draws every shape, so alpha and colour filter act
 * on all strokes alike. The drawable always reports itself as translucent.
 */
package com.drasator.cmanota;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

/**
 * PICTOGRAMAS de trazo (viewport 24): trazos finos (stroke 1.8), bordes
 * redondeados y sin relleno.
 */
final class Icono extends Drawable {

    /** Ondas (barras verticales). */
    static final int ONDAS = 0;
    /** Dos barras (pausa). */
    static final int PAUSA = 1;
    /** Triángulo (reanudar). */
    static final int PLAY = 2;
    /** Cuadrado (stop). */
    static final int STOP = 3;
    /** Lista. */
    static final int LISTA = 4;
    /** Altavoz con ondas. */
    static final int ALTAVOZ = 5;
    /** Altavoz TACHADO (modo mute). */
    static final int MUDO = 6;

    /**
     * Shared stroke paint. Its 1.8-unit width is scaled together with the grid when drawn.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int tipo;
    /**
     * Side of the square in pixels. It serves both as the intrinsic size and as the source of the
     * grid scale.
     */
    private final int lado;

    Icono(final int tipo, final int color, final int lado) {
        this.tipo = tipo;
        this.lado = lado;
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeWidth(1.8f);
    }

    @Override
    public int getIntrinsicWidth() { return lado; }

    @Override
    public int getIntrinsicHeight() { return lado; }

    @Override
    public void draw(final Canvas canvas) {
        // Example: lado 48 gives a scale of 2, so coordinate 12 lands at 24 px and the stroke is
        // 3.6 px wide. Only the top-left corner of the bounds is used, so the drawn size follows
        // lado rather than the size of the bounds.
        final float esc = lado / 24f;
        // save and restore keep the translate and scale from reaching whatever draws on the canvas
        // next.
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        canvas.scale(esc, esc);
        switch (tipo) {
            case PAUSA:
                canvas.drawRoundRect(6f, 5f, 10f, 19f, 1f, 1f, p);
                canvas.drawRoundRect(14f, 5f, 18f, 19f, 1f, 1f, p);
                break;
            case PLAY: {
                final Path t = new Path();
                t.moveTo(7f, 4f); t.lineTo(20f, 12f); t.lineTo(7f, 20f); t.close();
                canvas.drawPath(t, p);
                break;
            }
            case STOP:
                canvas.drawRoundRect(5f, 5f, 19f, 19f, 2f, 2f, p);
                break;
            case LISTA:
            // Any unrecognised tipo falls here and draws the list: three lines at y 6, 12 and 18,
            // each with a dot at x 4.
            default:
                for (int i = 6; i <= 18; i += 6) {
                    canvas.drawLine(9f, i, 20f, i, p);
                    canvas.drawPoint(4f, i, p);
                }
                break;
            case ALTAVOZ:
            case MUDO: {
                final Path alt = new Path();
                alt.moveTo(3f, 9f); alt.lineTo(7f, 9f); alt.lineTo(12f, 4f);
                alt.lineTo(12f, 20f); alt.lineTo(7f, 15f); alt.lineTo(3f, 15f);
                alt.close();
                canvas.drawPath(alt, p);
                // Canvas angles start at three o'clock and grow clockwise, so arcs from -50° to
                // 50° sit to the right of the speaker. MUDO draws an X over that same area
                // instead.
                if (tipo == ALTAVOZ) {
                    canvas.drawArc(11f, 8f, 17f, 16f, -50f, 100f, false, p);
                    canvas.drawArc(11f, 4f, 21f, 20f, -50f, 100f, false, p);
                } else {
                    canvas.drawLine(15f, 9f, 21f, 15f, p);
                    canvas.drawLine(21f, 9f, 15f, 15f, p);
                }
                break;
            }
            case ONDAS: {
                // Each row holds the x, top y and bottom y of one vertical bar. The bars are
                // symmetric around the tallest one at x 12.
                final float[][] ond = {{4, 10, 14}, {8, 7, 17}, {12, 4, 20},
                        {16, 7, 17}, {20, 10, 14}};
                for (float[] o : ond) canvas.drawLine(o[0], o[1], o[0], o[2], p);
                break;
            }
        }
        canvas.restore();
    }

    @Override
    public void setAlpha(final int a) { p.setAlpha(a); }

    @Override
    public void setColorFilter(final ColorFilter cf) {
        p.setColorFilter(cf);
    }

    @Override
    public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
}
