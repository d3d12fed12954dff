package com.drasator.cmanota;

import android.graphics.Path;
import android.graphics.RectF;

/** Las flechas de giro: cuánto gira cada nota y la silueta de la flecha (GiroView la pinta). */
final class FlechaView {

    private FlechaView() {}

    /** Giro en grados de una nota, de "6" a "HORQ" (180); 0 para cualquier otra cosa. */
    static float curvatura(String grado) {
        int i = Detector.posicion(grado);
        return i < 0 ? 0f : Ajustes.GIRO_NORMAL[i];
    }

    /**
     * Flecha que sale hacia arriba desde (x0, y0): una recta de largo recta y un arco de giro
     * grados y largo largo hacia lado (1 derecha, -1 izquierda). [0] el cuerpo, para trazar con
     * línea; [1] la punta, de alto alto, para rellenar. Giros de 0, negativos o NaN: recta.
     */
    static Path[] trazar(float x0, float y0, float recta, float largo, float giro, int lado, float alto) {
        Path cuerpo = new Path(), punta = new Path();
        cuerpo.moveTo(x0, y0);
        float y = y0;
        if (recta > 0) cuerpo.lineTo(x0, y -= recta);
        double a = Math.toRadians(giro > 0 ? Math.min(giro, 180f) : 0f);
        float x = x0;
        if (a < 0.02) cuerpo.lineTo(x, y -= largo);
        else {
            // el arco mide largo: radio = largo / ángulo, con el centro al lado del giro
            float r = (float) (largo / a), cx = x0 + lado * r;
            cuerpo.arcTo(new RectF(cx - r, y - r, cx + r, y + r), lado > 0 ? 180f : 0f,
                lado * (float) Math.toDegrees(a));
            x = cx - lado * r * (float) Math.cos(a);
            y -= r * (float) Math.sin(a);
        }
        // rumbo al final del arco y punta con la base centrada en el final
        float dx = lado * (float) Math.sin(a), dy = -(float) Math.cos(a), m = alto / 2;
        punta.moveTo(x + dx * alto, y + dy * alto);
        punta.lineTo(x - dy * m, y + dx * m);
        punta.lineTo(x + dy * m, y - dx * m);
        punta.close();
        return new Path[]{cuerpo, punta};
    }
}
