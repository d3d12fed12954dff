/*
 * Draws one of thirteen outline pictograms, chosen by tipo, on a 24-unit grid. The grid is
 * translated to the top-left of the bounds and scaled to lado pixels. One stroked paint and one
 * reusable Path serve every case, and since only one case runs per draw, ruta never mixes shapes
 * from two icons. Any unknown tipo falls to the exit icon.
 */
package com.drasator.cmanota;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * PICTOGRAMAS de trazo (viewport 24) del panel blanco y de la ventana ANOTA:
 * trazos finos (stroke 1.8), bordes redondeados y SIN relleno.
 */
final class Iconos extends Drawable {

    /**
     * Drawn as a head circle above a curved shoulder line.
     */
    static final int CUENTA = 0;
    /** Volante. */
    static final int VOLANTE = 1;
    /** Dos carriles que se juntan. */
    static final int UNION = 2;
    /** Bocadillo de texto: palabras. */
    static final int PALABRAS = 3;
    /** Campana. */
    static final int ALARMA = 4;
    /** Altavoz con onditas. */
    static final int VOZ = 5;
    /** Micro. */
    static final int MICRO = 6;
    /**
     * Drawn as two concentric arcs over a small circle.
     */
    static final int COPILOTO = 7;
    /**
     * Drawn as an almost closed circular arc with a hook at its start.
     */
    static final int ACTUALIZAR = 8;
    /**
     * Drawn as a circle crossed by a vertical oval and a horizontal line.
     */
    static final int WEB = 9;
    /**
     * Drawn as an open door with an arrow pointing right. This is also the fallback for unknown
     * types.
     */
    static final int SALIR = 10;
    /** Velocímetro. */
    static final int GRADOS = 11;
    /** Papelera. */
    static final int PAPELERA = 12;

    /**
     * One paint for every stroke, so setAlpha and setColorFilter act on the whole icon.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int tipo;
    private final int lado;

    Iconos(final int tipo, final int color, final int lado) {
        this.tipo = tipo;
        this.lado = lado;
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.8f);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public int getIntrinsicWidth() { return lado; }

    @Override
    public int getIntrinsicHeight() { return lado; }

    @Override
    public void draw(final Canvas canvas) {
        final android.graphics.Rect b = getBounds();
        canvas.save();
        canvas.translate(b.left, b.top);
        // Example: lado 36 gives a scale of 1.5, so the 1.8-unit stroke draws 2.7 px wide. The
        // grid maps onto a 36 px square whatever the size of the bounds.
        canvas.scale(lado / 24f, lado / 24f);
        final Path ruta = new Path();
        switch (tipo) {
            case CUENTA:
                canvas.drawCircle(12f, 8f, 4f, p);
                ruta.moveTo(4f, 21f);
                ruta.cubicTo(4f, 16f, 8f, 14f, 12f, 14f);
                ruta.cubicTo(16f, 14f, 20f, 16f, 20f, 21f);
                canvas.drawPath(ruta, p);
                break;
            case VOLANTE:
                canvas.drawCircle(12f, 12f, 8.5f, p);
                canvas.drawCircle(12f, 12f, 2.2f, p);
                canvas.drawLine(3.8f, 10.5f, 9.8f, 11.5f, p);
                canvas.drawLine(20.2f, 10.5f, 14.2f, 11.5f, p);
                canvas.drawLine(12f, 14.2f, 12f, 20.2f, p);
                break;
            case UNION:
                // Dos carriles curvos unidos por un tramo recto.
                ruta.moveTo(3f, 18f);
                ruta.cubicTo(7f, 18f, 7f, 8f, 11f, 8f);
                canvas.drawPath(ruta, p);
                final Path r2 = new Path();
                r2.moveTo(13f, 16f);
                r2.cubicTo(17f, 16f, 17f, 6f, 21f, 6f);
                canvas.drawPath(r2, p);
                // A short straight link from the end of the first curve at (11, 8) to the start of
                // the second at (13, 16).
                canvas.drawLine(11f, 8f, 13f, 16f, p);
                break;
            case PALABRAS:
                // Bocadillo redondeado con dos renglones de texto.
                canvas.drawRoundRect(new RectF(3f, 5f, 21f, 19f), 2f, 2f, p);
                canvas.drawLine(7f, 10f, 17f, 10f, p);
                canvas.drawLine(7f, 14f, 13f, 14f, p);
                break;
            case ALARMA:
                // Campana cerrada con su base.
                ruta.moveTo(6f, 17f);
                ruta.lineTo(6f, 11f);
                ruta.cubicTo(6f, 7f, 9f, 5f, 12f, 5f);
                ruta.cubicTo(15f, 5f, 18f, 7f, 18f, 11f);
                ruta.lineTo(18f, 17f);
                ruta.close();
                canvas.drawPath(ruta, p);
                // The base line is wider than the bell, running from x 4 to x 20 over its closed
                // bottom edge at y 17.
                canvas.drawLine(4f, 17f, 20f, 17f, p);
                // Badajo: guión bajo la campana.
                canvas.drawLine(10f, 20f, 14f, 20f, p);
                break;
            case VOZ:
                // Altavoz con dos ondas.
                ruta.moveTo(4f, 9f); ruta.lineTo(8f, 9f); ruta.lineTo(12f, 5f);
                ruta.lineTo(12f, 19f); ruta.lineTo(8f, 15f); ruta.lineTo(4f, 15f);
                ruta.close();
                canvas.drawPath(ruta, p);
                // Arcs from -60° to 60° sit on the right-hand side, because Canvas angles start at
                // three o'clock and grow clockwise.
                canvas.drawArc(new RectF(11f, 8f, 18f, 16f), -60f, 120f, false, p);
                canvas.drawArc(new RectF(11f, 5f, 21f, 19f), -60f, 120f, false, p);
                break;
            case MICRO:
                // Cápsula redondeada.
                canvas.drawRoundRect(new RectF(9f, 3f, 15f, 14f), 3f, 3f, p);
                // Soporte: arco bajo la cápsula y pie.
                canvas.drawArc(new RectF(6f, 7f, 18f, 17f), 0f, 180f, false, p);
                canvas.drawLine(12f, 17f, 12f, 21f, p);
                break;
            case COPILOTO:
                // Dos arcos concéntricos y un punto bajo ellos.
                canvas.drawArc(new RectF(2f, 4f, 22f, 24f), 220f, 100f, false, p);
                canvas.drawArc(new RectF(6f, 8f, 18f, 20f), 220f, 100f, false, p);
                canvas.drawCircle(12f, 18f, 1.5f, p);
                break;
            case ACTUALIZAR:
                // Flecha de refresco casi circular.
                canvas.drawArc(new RectF(4f, 4f, 20f, 20f), 200f, 250f, false, p);
                ruta.moveTo(4.5f, 4.5f); ruta.lineTo(4.8f, 9.2f); ruta.lineTo(9.5f, 8.6f);
                canvas.drawPath(ruta, p);
                break;
            case WEB:
                canvas.drawCircle(12f, 12f, 9f, p);
                canvas.drawOval(new RectF(8f, 3f, 16f, 21f), p);
                canvas.drawLine(3f, 12f, 21f, 12f, p);
                break;
            case GRADOS:
                // Semicírculo con aguja y base.
                canvas.drawArc(new RectF(3f, 3f, 21f, 21f), 180f, 180f, false, p);
                canvas.drawLine(12f, 12f, 17f, 6.5f, p);
                canvas.drawLine(3f, 12f, 21f, 12f, p);
                break;
            case PAPELERA:
                // Cesto con tapa.
                canvas.drawLine(4f, 7f, 20f, 7f, p);
                // Lid handle: an open three-sided path standing on the lid line at y 7.
                ruta.moveTo(9f, 7f); ruta.lineTo(9f, 4.5f); ruta.lineTo(15f, 4.5f); ruta.lineTo(15f, 7f);
                canvas.drawPath(ruta, p);
                final Path cesto = new Path();
                cesto.moveTo(6f, 7f); cesto.lineTo(7f, 20f); cesto.lineTo(17f, 20f); cesto.lineTo(18f, 7f);
                canvas.drawPath(cesto, p);
                canvas.drawLine(10f, 11f, 10f, 16.5f, p);
                canvas.drawLine(14f, 11f, 14f, 16.5f, p);
                break;
            case SALIR:
            default:
                // Puerta + flecha: sale hacia la derecha.
                ruta.moveTo(14f, 4f); ruta.lineTo(5f, 4f); ruta.lineTo(5f, 20f);
                // The door outline is left open on its right side, where the arrow passes through.
                ruta.lineTo(14f, 20f);
                canvas.drawPath(ruta, p);
                canvas.drawLine(10f, 12f, 21f, 12f, p);
                final Path q = new Path();
                q.moveTo(17f, 8f); q.lineTo(21f, 12f); q.lineTo(17f, 16f);
                canvas.drawPath(q, p);
                break;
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
