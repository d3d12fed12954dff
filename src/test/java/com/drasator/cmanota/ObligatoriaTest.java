/*
 * Tests the forced-update cover. When the server's "anota" minimum is newer than the installed
 * version, MainActivity shows the TAPA text. The cover stays while the server cannot be reached
 * and goes once the server answers with an older minimum. A screen that is recording a stage gets
 * no cover even though Obligatoria reports the block. The setup clears two static flags of
 * Obligatoria, so each test starts a new check.
 */
package com.drasator.cmanota;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ObligatoriaTest {
    private final Context c = RuntimeEnvironment.getApplication();
    /**
     * Title text of the cover, used to find it on screen.
     */
    private static final String TAPA = "Esta versión ya no se puede usar";
    /**
     * Threads named "obligatoria" that exist before the test, passed to Espera.acabados in
     * respondida().
     */
    private final Set<Thread> ajenas = Espera.hilos("obligatoria");

    /** CM pide la 0.9.100 (más nueva que la 0.9.82 por trozos, aunque como texto no lo sea). */
    @Before public void antes() throws Exception {
        // Both flags are static and would carry over from an earlier test.
        ReflectionHelpers.setStaticField(Obligatoria.class, "iniciada", false);
        ReflectionHelpers.setStaticField(Obligatoria.class, "preguntando", false);
        Manos.entrar(c);
        Suplentes.cm.datos.getJSONObject("versiones").put("anota", "0.9.100");
    }
    @After public void parar() { Suplentes.parar(); }

    private static View tapa(Activity a) { return PantallasTest.ver(a, TAPA); }

    /** Espera a que CM conteste y a que se mire la tapa. */
    private void respondida() throws Exception {
        // Waiting for the threads is not enough on its own: the sleep and idleMainLooper let the
        // work posted to the main thread after the answer run before the test asserts.
        Espera.acabados("obligatoria", ajenas);
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void unaMinimaMasNuevaTapaLaPantallaSinRedSigueYUnaMasViejaLaQuita() throws Exception {
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        Espera.hasta(() -> tapa(ctl.get()) != null);
        View raiz = ctl.get().getWindow().getDecorView();
        // The message shows both versions: installed 0.9.82 and required 0.9.100.
        assertNotNull(PantallasTest.ver(raiz, "Tienes la 0.9.82 y hace falta la 0.9.100 o una más nueva. Actualiza para seguir."));
        assertNotNull(PantallasTest.ver(raiz, "Actualizar"));
        // With the server stopped, the check run on resume fails, and the cover must stay.
        Suplentes.parar();
        ctl.pause().resume();
        respondida();
        assertNotNull(tapa(ctl.get()));
        // A fresh check is started by pausing and resuming; the cover must then disappear.
        Suplentes.arrancar();   // CM vuelve con la 0.9.80
        ctl.pause().resume();
        Espera.hasta(() -> tapa(ctl.get()) == null);
    }

    @Test
    public void noTapaUnaGrabacionEnMarcha() throws Exception {
        Almacen.guardar(c, Almacen.nuevo("t1", "Tramo nuevo 1", "", 0, 0, 0));
        Activity a = Robolectric.buildActivity(GrabarActivity.class,
                new Intent(c, GrabarActivity.class).putExtra("id", "t1")).setup().get();
        respondida();
        // The block is reported as active, yet the recording screen shows no cover.
        assertTrue(Obligatoria.bloqueada(c));
        assertNull(tapa(a));
    }
}
