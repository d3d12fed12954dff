/*
 * Feeds synthetic steering samples, one every 50 ms, to a Detector built from the Ajustes values,
 * with notas::add as the callback that collects each note it emits. The tests check the side, the
 * grade from Detector.gradoTabla and the peak angle of the one note each turn must produce.
 */
package com.drasator.cmanota;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DetectorTest {
    private final Context c = RuntimeEnvironment.getApplication();
    private final int[] lim = Ajustes.limites(c);
    private final List<Detector.Nota> notas = new ArrayList<>();
    /**
     * JUnit builds a new instance for each test, so notas starts empty and det starts fresh every
     * time.
     */
    private final Detector det = new Detector(lim, Ajustes.aprendidos(c), Ajustes.cambio(c), Ajustes.larga(c), notas::add);

    @Test
    public void unGiroALaIzquierdaAcabaEnUnaNotaConElGradoDeLaTabla() {
        // The midpoint of lim[3] and lim[4] falls inside a single band of the table.
        int pico = (lim[3] + lim[4]) / 2;
        long t = 0;
        double m = 0;
        // recta, giro a la izquierda que sube al pico y vuelve, y recta otra vez (20 m/s, 50 ms)
        for (int i = 0; i < 200; i++, t += 50, m += 1) {
            double g = 0;
            // A trapezoid that ramps over 20 samples (1 s) from i = 40, holds from 60 to 100 and
            // ramps down to 120; for example, at i = 50 it gives -pico × 0.5. Negative values are
            // the left turn expected as "IZQ".
            if (i >= 40 && i < 120) g = -pico * Math.min(1, Math.min(i - 40, 120 - i) / 20.0);
            det.dato(g, t, m, 40.0, -3.0, 20, 0);
        }
        assertEquals(1, notas.size());
        Detector.Nota n = notas.get(0);
        assertEquals("IZQ", n.lado);
        assertEquals(Detector.gradoTabla(lim, n.maximo), n.grado);
        assertEquals(pico, n.maximo);
    }

    @Test
    public void laNotaSaleDelGiroDeEntradaAunqueLaCurvaSigaCerrandose() {
        // Entry and peak are midpoints of different bands, so a grade taken from the entry differs
        // from one taken from the peak.
        int entrada = (lim[2] + lim[3]) / 2, pico = (lim[4] + lim[5]) / 2;
        long t = 0;
        // la entrada se queda quieta 1 s y luego el giro sigue subiendo hasta el pico
        for (int i = 0; i < 200; i++, t += 50) {
            // Zero until i = 40, entrada for 20 samples (1 s), pico from 60 to 99, then zero; the
            // note must take its grade from entrada and its maximo from pico.
            double g = i < 40 || i >= 100 ? 0 : i < 60 ? entrada : pico;
            det.dato(g, t, i, 40.0, -3.0, 20, 0);
        }
        assertEquals(1, notas.size());
        assertEquals(Detector.gradoTabla(lim, entrada), notas.get(0).grado);
        assertEquals(pico, notas.get(0).maximo);
    }
}
