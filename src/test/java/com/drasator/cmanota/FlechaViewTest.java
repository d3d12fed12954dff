/*
 * Checks that GiroView puts the arrow head on the side of the turn. pintar lays the view out at
 * 100×100 and draws it onto a Canvas that records each path instead of rasterising it. punto
 * samples the start or end of a recorded path. The test covers two grades on both sides, then a
 * NaN turn that must give a straight arrow.
 */
package com.drasator.cmanota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlechaViewTest {

    /** Lo que GiroView pinta: [cuerpo, punta]. */
    private static List<Path> pintar(GiroView g) {
        // The test reads index 0 as the body and index 1 as the head, so it depends on GiroView
        // drawing the body first.
        List<Path> trazos = new ArrayList<>();
        g.layout(0, 0, 100, 100);
        // Only drawPath is overridden, so no pixels are compared; other draw calls still land on
        // the throwaway bitmap.
        g.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override public void drawPath(Path p, Paint paint) { trazos.add(p); }
        });
        return trazos;
    }

    private static float[] punto(Path p, boolean alFinal) {
        PathMeasure m = new PathMeasure(p, false);
        float[] xy = new float[2];
        // A distance of 0 gives the path's first point and getLength its last; the tangent is not
        // needed, so null is passed.
        m.getPosTan(alFinal ? m.getLength() : 0, xy, null);
        return xy;
    }

    @Test
    public void laPuntaQuedaDelLadoDelGiro() {
        for (String grado : new String[]{"6", "HORQ"})
            for (String lado : new String[]{"IZQ", "DER"}) {
                GiroView g = new GiroView(RuntimeEnvironment.getApplication());
                g.nota(grado, lado);
                List<Path> t = pintar(g);
                float[] inicio = punto(t.get(0), false), fin = punto(t.get(0), true), punta = punto(t.get(1), false);
                String caso = grado + " " + lado;
                // The sign flips for IZQ, so the head must lie more than 10 px toward the turn
                // from the body's start. For example, with the body starting at x 50, a DER head
                // at x 65 gives 15, which passes.
                assertTrue(caso, ("DER".equals(lado) ? 1 : -1) * (punta[0] - inicio[0]) > 10);
                // la suave sigue hacia arriba; la horquilla vuelve hacia abajo
                assertEquals(caso, "HORQ".equals(grado), punta[1] > fin[1]);
            }
        // un giro sin número: flecha recta
        GiroView g = new GiroView(RuntimeEnvironment.getApplication());
        g.poner(Float.NaN, 1);
        List<Path> t = pintar(g);
        // With a NaN turn, the head must start at the same x as the body, within 0.01 px.
        assertEquals(punto(t.get(0), false)[0], punto(t.get(1), false)[0], 0.01);
    }
}
