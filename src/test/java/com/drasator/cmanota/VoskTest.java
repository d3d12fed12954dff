package com.drasator.cmanota;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoskTest {
    @Before public void arrancar() throws Exception { Suplentes.arrancar(); }
    @After public void parar() { Suplentes.parar(); }

    @Test
    public void bajarDescomprimeElModeloYSeLeenSusPalabras() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The one-slot array lets the callback lambda store its result; null means the callback
        // has not run yet, which is the condition given to Espera.hasta.
        Boolean[] ok = new Boolean[1];
        Vosk.bajar(a, hecho -> ok[0] = hecho);
        Espera.hasta(() -> ok[0] != null);
        assertTrue(ok[0]);
        assertTrue(Vosk.listo(a));
        Set<String> palabras = Vosk.vocabulario(a);
        assertTrue(palabras.contains("nota"));
        assertTrue(palabras.contains("frenar"));
    }
}
