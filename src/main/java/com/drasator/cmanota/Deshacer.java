/*
 * Draws small icons as a Drawable, with every figure laid out on a 24x24 grid and tipo choosing
 * which one. draw moves to the top-left of the bounds and scales the grid by lado/24, so the icon
 * always spans lado pixels whatever the bounds. The two paints are shared across calls, so each
 * figure that changes the stroke width or style sets it back before draw returns. setAlpha and
 * setColorFilter apply to both paints.
 */
package com.drasator.cmanota;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/* =============================================================
   ICONOS dibujados con Canvas sobre una rejilla de 24x24;
   el tipo elige la figura.
   ============================================================= */
final class Deshacer extends Drawable {
    // 0=etiqueta de borrar con X, 1=flecha curva,
    // 2=flecha sobre círculo naranja, otro=flecha gruesa
    private final int tipo, lado;
    /**
     * Stroke paint used by every figure; draw changes its width and style temporarily and restores
     * them.
     */
    private final Paint linea = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Fill paint, used only for the circle of type 2, which sets its colour at draw time.
     */
    private final Paint relleno = new Paint(Paint.ANTI_ALIAS_FLAG);

    Deshacer(int tipo, int lado) {
        this.tipo = tipo;
        this.lado = lado;
        linea.setStyle(Paint.Style.STROKE);
        linea.setStrokeCap(Paint.Cap.ROUND);
        linea.setStrokeJoin(Paint.Join.ROUND);
        linea.setColor(0xFFEEF1F4);
        linea.setStrokeWidth(2.2f);
        relleno.setStyle(Paint.Style.FILL);
    }

    /**
     * Both intrinsic sizes are lado, so a container that honours them gives the icon a square
     * area.
     */
    @Override public int getIntrinsicWidth() { return lado; }
    @Override public int getIntrinsicHeight() { return lado; }
    @Override public void draw(Canvas c) {
        c.save();
        c.translate(getBounds().left, getBounds().top);
        // For example lado 48 gives s=2, so the 24-unit grid covers 48 pixels; larger bounds are
        // not filled.
        float s = lado / 24f;
        c.scale(s, s);
        Path p = new Path();
        switch (tipo) {
            case 1: { // Flecha curva con punta rellena
                // The arc starts at the top (270 degrees) and sweeps 200 degrees clockwise through
                // the right side and the bottom.
                c.drawArc(new RectF(5, 6, 21, 20), 270, 200, false, linea);
                p.moveTo(5, 9.5f); p.lineTo(9.5f, 5.5f); p.lineTo(9.5f, 13.5f); p.close();
                // The arrowhead is filled and stroked so the round join softens its corners;
                // STROKE is put back right after so later figures draw outlines.
                linea.setStyle(Paint.Style.FILL_AND_STROKE);
                c.drawPath(p, linea);
                linea.setStyle(Paint.Style.STROKE);
                break;
            }
            case 2: // Flecha a la izquierda sobre círculo naranja
                relleno.setColor(0xFFF32D21);
                c.drawCircle(12, 12, 11.5f, relleno);
                // Thicker stroke for this figure only; it is reset to 2.2 at the end of the case
                // so the next draw starts from the constructor's width.
                linea.setStrokeWidth(2.6f);
                c.drawLine(6.5f, 12, 17.5f, 12, linea);
                c.drawLine(6.5f, 12, 11, 7.5f, linea);
                c.drawLine(6.5f, 12, 11, 16.5f, linea);
                linea.setStrokeWidth(2.2f);
                break;
            case 0: { // Etiqueta de borrar con una X
                // A pentagon: the rectangle from x 8 to 21 ends in a point at (2,12) on the left,
                // and the X sits inside the rectangular part.
                p.moveTo(8, 5); p.lineTo(21, 5); p.lineTo(21, 19); p.lineTo(8, 19);
                p.lineTo(2, 12); p.close();
                c.drawPath(p, linea);
                c.drawLine(11, 9, 17, 15, linea);
                c.drawLine(17, 9, 11, 15, linea);
                break;
            }
            default: // Flecha gruesa a la izquierda
                linea.setStrokeWidth(3.4f);
                c.drawLine(4, 12, 20, 12, linea);
                c.drawLine(4, 12, 10, 6, linea);
                c.drawLine(4, 12, 10, 18, linea);
                linea.setStrokeWidth(2.2f);
                break;
        }
        // restore undoes the translate and scale, leaving the caller's canvas as it was.
        c.restore();
    }
    @Override public void setAlpha(int a) { linea.setAlpha(a); relleno.setAlpha(a); }
    @Override public void setColorFilter(ColorFilter f) { linea.setColorFilter(f); relleno.setColorFilter(f); }
    /**
     * Reported as translucent because the figures leave transparent areas around them.
     */
    @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
}
