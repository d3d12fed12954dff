package com.drasator.cmanota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RutaTest {
    @Before public void arrancar() throws Exception { Suplentes.arrancar(); }
    @After public void parar() { Suplentes.parar(); }

    @Test
    public void pedirDaLaRutaConSusPasos() throws Exception {
        Ruta[] r = new Ruta[1];
        boolean[] llego = new boolean[1];
        Ruta.pedir(42.336, -8.018, 42.288, -8.144, t -> { r[0] = t; llego[0] = true; });
        // Polls until the callback has run, so the asserts never read a route that has not
        // arrived.
        Espera.hasta(() -> llego[0]);
        assertNotNull(r[0]);
        assertEquals(2, r[0].pasos.size());
        assertEquals("depart", r[0].pasos.get(0).tipo);
        assertEquals("arrive", r[0].pasos.get(1).tipo);
        assertEquals(42.288, r[0].pasos.get(1).lat, 1e-9);
        assertEquals(-8.144, r[0].pasos.get(1).lon, 1e-9);
        // The start point lies on the route, so its distance off the route must be within half a
        // unit of zero.
        assertEquals(0, r[0].fuera(42.336, -8.018), 0.5);
        // The route length must fall within 300 of 11600 metres.
        assertEquals(11600, r[0].metros, 300);
    }
}
