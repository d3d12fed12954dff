/*
 * Draws one large turn pictogram. poner, or its shortcuts nota and paso, stores an angle and a
 * side, and onDraw passes them to FlechaView.trazar, strokes the first returned path and fills the
 * second. Drawing takes two passes: one measures the shape, and the second uses the height that
 * shape leaves free. Both paths are then shifted together onto the view's centre.
 */
package com.drasator.cmanota;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * Pictograma grande que dibuja un giro con las mismas curvas que las flechas
 * (FlechaView.trazar), centrado en la vista y con grosor proporcional.
 */
final class GiroView extends View {

    private final Paint linea = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint punta = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Turn in degrees. Once set through poner, lado is always 1 for right or -1 for left, and a
     * sentido of zero counts as right.
     */
    private float giro;
    private int lado = 1;

    GiroView(final Context c) {
        super(c);
        linea.setStyle(Paint.Style.STROKE);
        linea.setColor(Color.WHITE);
        linea.setStrokeCap(Paint.Cap.ROUND);
        linea.setStrokeJoin(Paint.Join.ROUND);
        punta.setColor(Color.WHITE);
    }

    /** Fija el color de la línea y de la punta. */
    void color(final int c) {
        linea.setColor(c);
        punta.setColor(c);
        invalidate();
    }

    /** Fija el giro en grados y el sentido (negativo = izquierda). */
    void poner(final float grados, final int sentido) {
        this.giro = grados;
        this.lado = sentido >= 0 ? 1 : -1;
        invalidate();
    }

    /** Atajo desde una NOTA: curvatura del nombre + sentido. */
    void nota(final String nombre, final String sentido) {
        // A null or empty name skips FlechaView.curvatura and gives a straight 0° shape. Only the
        // exact string "IZQ" turns left, so null or any other value goes right.
        final float g = (nombre == null || nombre.isEmpty()) ? 0f : FlechaView.curvatura(nombre);
        poner(g, "IZQ".equals(sentido) ? -1 : 1);
    }

    /** Atajo desde un PASO del trayecto embebido. */
    void paso(final Ruta.Paso p) {
        float g = 0f;
        boolean dcha;
        // Example: "sharp-left" gives 135° to the left and "uturn-right" gives 180° to the right.
        // A missing or unmatched giro, such as "straight", stays at 0°.
        final String gv = (p != null && p.giro != null) ? p.giro : "";
        // u-turn / sharp / slight / simple, derecha o izquierda.
        if (gv.contains("uturn")) g = 180f;
        else if (gv.startsWith("sharp")) g = 135f;
        else if (gv.startsWith("slight")) g = 35f;
        else if (gv.equals("left") || gv.equals("right")) g = 90f;
        dcha = !gv.contains("left");
        // Rotonda: al menos 90°.
        if (p != null && ("roundabout".equals(p.tipo) || "rotary".equals(p.tipo))) {
            // A roundabout with "slight-right" is raised from 35° to 90°, while larger angles are
            // kept.
            g = Math.max(g, 90f);
        }
        poner(g, dcha ? 1 : -1);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        final float w = getWidth(), h = getHeight();
        final float cx = w / 2f, cy = h / 2f;
        final float menor = Math.min(w, h);
        // Example with a 400 px shorter side: stroke 52, head height 78, length 108.
        final float grosor = menor * 0.13f;
        final float alto = grosor * 1.5f;
        final float largo = menor * 0.27f;

        linea.setStrokeWidth(grosor);

        // 1. Medir la silueta con la entrada abajo.
        final float entrada = h - grosor;
        Path[] res = FlechaView.trazar(0, entrada, 0, largo, giro, lado, alto);
        RectF bb = new RectF();
        RectF bl = new RectF();
        // computeBounds measures path geometry only, so half the stroke width lies outside these
        // bounds.
        res[0].computeBounds(bb, true);
        res[1].computeBounds(bl, true);
        bb.union(bl);

        // 2. Segundo trazado con la altura que deja libre la silueta
        //    (como mínimo un cuarto del lado menor).
        float entrada2 = h - alto - bb.height();
        // With menor 400 the value never drops below 100, even when the measured shape fills the
        // whole height.
        if (entrada2 < menor * 0.25f) entrada2 = menor * 0.25f;
        res = FlechaView.trazar(0, entrada, entrada2, largo, giro, lado, alto);

        // 3. Centrado exacto; la punta se pinta rellena.
        final RectF lb = new RectF();
        final RectF dbb = new RectF();
        res[0].computeBounds(lb, true);
        res[1].computeBounds(dbb, true);
        lb.union(dbb);
        // Moves the centre of the union onto the view centre. Both paths take the same offset, so
        // the head stays joined to the body.
        final float dx = cx - lb.width() / 2f - lb.left;
        final float dy = cy - lb.height() / 2f - lb.top;
        res[0].offset(dx, dy);
        res[1].offset(dx, dy);

        canvas.drawPath(res[0], linea);
        canvas.drawPath(res[1], punta);
    }
}
