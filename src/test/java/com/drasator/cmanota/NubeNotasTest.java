/*
 * Tests NubeNotas uploading the called notes of a team stage, which the server stores in
 * Suplentes.cm.notas under "12/34" for stage id r12_34. The setup clears the static trabajando
 * flag, logs in and saves a stage with one good pass, one test pass and a reference line with a
 * point every 2 m. Uploads run on threads named "nube-notas": hecho() waits for them, and enCola()
 * checks the stage id in the "cola" set of the cmanota_nube preferences. The tests cover a plain
 * upload, a change made during an upload, and a stage that stays queued while offline or while the
 * device is deactivated.
 */
package com.drasator.cmanota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NubeNotasTest {
    private final Context c = RuntimeEnvironment.getApplication();
    /**
     * Threads named "nube-notas" that already exist when the test object is built are recorded and
     * passed to Espera.acabados by hecho().
     */
    private final Set<Thread> ajenas = Espera.hilos("nube-notas");

    /** Laura dentro y el TC1 de su equipo con una pasada buena, una de prueba y la referencia cada 2 m. */
    @Before public void antes() throws Exception {
        // trabajando is static and lives on between tests in the same JVM, so a value left by an
        // earlier test is cleared here.
        ReflectionHelpers.setStaticField(NubeNotas.class, "trabajando", false);
        Manos.entrar(c);
        // Pass 1 holds one note at km 0.05 (IZQ 3); pass 2 is flagged prueba.
        JSONObject t = UnTramo.guardar(c, "r12_34", UnTramo.pasada(1, 100, UnTramo.nota(1, 0.05, "IZQ", "3", 80)),
                UnTramo.pasada(2, 100).put("prueba", true));
        JSONArray p = new JSONArray();
        // m takes 0, 2, …, 20, giving 11 points, each [lat, lon, 100, metres].
        for (int m = 0; m <= 21; m += 2) p.put(new JSONArray().put(UnTramo.lat(m)).put(UnTramo.LON).put(100).put(m));
        Almacen.guardar(c, t.put("referencia", new JSONObject().put("n", 1).put("p", p)));
    }
    @After public void parar() { Suplentes.parar(); }

    private void hecho() throws Exception { Espera.acabados("nube-notas", ajenas); }

    private boolean enCola() {
        return c.getSharedPreferences("cmanota_nube", 0).getStringSet("cola", null).contains("r12_34");
    }

    @Test
    public void subeLasNotasCantadasDelTramoDelEquipo() throws Exception {
        NubeNotas.subir(c, "r12_34");
        hecho();
        JSONObject r = Suplentes.cm.notas.get("12/34");
        assertEquals(1, r.getInt("pasada"));
        assertEquals("IZQ 3", r.getJSONArray("notas").getJSONObject(0).getString("texto"));
        // The uploaded reference keeps 5 of the 11 points, at metres 0, 6, 12, 18 and 20, so the
        // last point is sent even though it is not on the 6 m step.
        assertEquals("[0,6,12,18,20]", metros(r.getJSONObject("referencia").getJSONArray("p")));
        // A successful upload takes the stage off the queue.
        assertFalse(enCola());
    }

    @Test
    public void loQueCambiaMientrasSeSubeLaVersionAnteriorTambienSeSube() throws Exception {
        // While the test holds the monitor of Suplentes.cm, the upload thread that needs it is
        // BLOCKED; waiting for an HTTP-Dispatcher thread in that state makes sure the second note
        // is added while the first upload is still in progress.
        synchronized (Suplentes.cm) {     // el servidor se queda con la primera subida a medias
            NubeNotas.subir(c, "r12_34");
            Espera.hasta(() -> Espera.hilos("HTTP-Dispatcher").stream().anyMatch(h -> h.getState() == Thread.State.BLOCKED));
            JSONObject t = Almacen.leer(c, "r12_34");
            t.getJSONArray("pasadas").getJSONObject(0).getJSONArray("notas").put(UnTramo.nota(2, 0.08, "DER", "4", 60));
            Almacen.guardar(c, t);
            // Second subir call while the first upload has not finished.
            NubeNotas.subir(c, "r12_34");
        }
        hecho();
        // The server ends up with both notes, so the note added during the first upload was sent
        // as well.
        assertEquals(2, Suplentes.cm.notas.get("12/34").getJSONArray("notas").length());
        assertFalse(enCola());
    }

    /**
     * Collects field 3 of each point, the metres set in antes(), as a JSON array string for a
     * single comparison.
     */
    private static String metros(JSONArray p) throws Exception {
        JSONArray m = new JSONArray();
        for (int i = 0; i < p.length(); i++) m.put(p.getJSONArray(i).getInt(3));
        return m.toString();
    }

    @Test
    public void sinRedYConElMovilDesactivadoSeQuedaEnColaHastaQueSePuede() throws Exception {
        // With the server stopped the upload fails, and the stage stays queued.
        Suplentes.parar();
        NubeNotas.subir(c, "r12_34");
        hecho();
        assertTrue(enCola());
        Manos.entrar(c);
        // Adds this device's id to the server's desactivados list; the same entry is removed
        // further down to reactivate it.
        JSONArray fuera = Suplentes.cm.datos.getJSONArray("desactivados").put(Cuenta.dispositivo(c));
        JSONObject version = new JSONObject().put("app", Obligatoria.APP);
        // A version_obligatoria call comes before each retry, once with the device listed and once
        // after it is removed.
        Cuenta.llamar(c, "version_obligatoria", version, false);
        NubeNotas.pendientes(c);
        hecho();
        // While the device is listed, the retry leaves the stage queued.
        assertTrue(enCola());
        fuera.remove(fuera.length() - 1);
        Cuenta.llamar(c, "version_obligatoria", version, false);
        NubeNotas.pendientes(c);
        hecho();
        assertFalse(enCola());
        // After reactivation exactly one upload has reached the server.
        assertEquals(1, Suplentes.cm.notas.size());
    }
}
