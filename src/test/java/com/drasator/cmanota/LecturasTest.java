/*
 * Lecturas.subirPendientes uploads saved tramos to the fake server in Suplentes. It records each
 * file's modification time in the cmanota_lecturas preferences under m_ plus the id. The test
 * checks the upload and that a newer date with the same content only updates the recorded time.
 */
package com.drasator.cmanota;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LecturasTest {
    @Before public void arrancar() throws Exception { Suplentes.arrancar(); }
    @After public void parar() { Suplentes.parar(); }

    @Test
    public void subeUnTramoConDosPasadasYNoLoVuelveAMandarSinCambios() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        JSONObject t = Almacen.nuevo("r12_34", "TC1 Carballiño", "Rally de Ourense", 12, 34, 12.34);
        // Two passes are added so the count on the server side proves the whole file was sent.
        t.getJSONArray("pasadas").put(new JSONObject().put("n", 1)).put(new JSONObject().put("n", 2));
        Almacen.guardar(c, t);
        Lecturas.subirPendientes(c);
        Espera.hasta(() -> Suplentes.lecturas.containsKey("r12_34"));
        JSONObject recibido = Suplentes.lecturas.get("r12_34");
        assertEquals(2, recibido.getJSONObject("tramo").getJSONArray("pasadas").length());

        // El mismo contenido con otra fecha: se vuelve a leer, pero no se manda.
        File f = Almacen.fichero(c, "r12_34");
        // Five seconds later than the recorded time, so the change is visible.
        long nueva = f.lastModified() + 5000;
        SharedPreferences p = c.getSharedPreferences("cmanota_lecturas", Context.MODE_PRIVATE);
        // The test waits for the first round to record the current time before touching the file,
        // so the new date is seen as a change.
        Espera.hasta(() -> p.getLong("m_r12_34", 0) == f.lastModified());
        f.setLastModified(nueva);
        // Se llama hasta que una vuelta lo mira (mientras sube otra, la llamada no hace nada).
        Espera.hasta(() -> { Lecturas.subirPendientes(c); return p.getLong("m_r12_34", 0) == nueva; });
        // An unchanged subido value shows that nothing was sent again.
        assertEquals(recibido.getLong("subido"), Suplentes.lecturas.get("r12_34").getLong("subido"));
    }
}
