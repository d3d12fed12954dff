/*
 * Tests automatic naming of stages from the places at their ends. A Robolectric shadow of Geocoder
 * answers reverse lookups by latitude alone, and tramo() saves a stage whose one pass has a
 * three-point trace starting south of 43.15 and ending north of it. Nombres.pendientes and
 * Nombres.nombrar then rename stages that still carry a default name. The tests also check that
 * names set by hand are kept, that an earlier automatic name is rebuilt from nombre_antes, and
 * that Almacen.actualizar returns false when the write fails.
 */
package com.drasator.cmanota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NombresTest.Geo.class)
public class NombresTest {

    /** El geocodificador: al norte de 43.15 Nuarbe, al sur Bidero (con el número de la casa delante). */
    @Implements(Geocoder.class)
    public static class Geo {
        /**
         * Reports a geocoder as present, so the naming code goes on to call getFromLocation.
         */
        @Implementation protected static boolean isPresent() { return true; }
        /**
         * Ignores longitude and max and always returns one Address. Latitude above 43.15 gives
         * locality Nuarbe; below it gives locality Azpeitia plus sublocality Bidero; exactly 43.15
         * gives Azpeitia alone. The expected "TN3 Bidero – Nuarbe" shows the sublocality wins over
         * the locality and the "12-14" feature name is not used.
         */
        @Implementation protected List<Address> getFromLocation(double lat, double lon, int max) {
            List<Address> l = new ArrayList<>();
            Address a = new Address(new Locale("es", "ES"));
            a.setFeatureName("12-14");
            a.setLocality(lat > 43.15 ? "Nuarbe" : "Azpeitia");
            if (lat < 43.15) a.setSubLocality("Bidero");
            l.add(a);
            return l;
        }
    }

    private final Context c = RuntimeEnvironment.getApplication();

    /**
     * The first two trace points sit at 43.10 and 43.12 (Bidero side) and the last at 43.20
     * (Nuarbe side), so start and end fall on opposite sides of the 43.15 line.
     */
    private void tramo(String id, String nombre, int rallyId, String antes) throws Exception {
        JSONObject t = Almacen.nuevo(id, nombre, "", rallyId, rallyId, 5);
        // With antes given, the stage is marked as auto-named and keeps that earlier name in
        // nombre_antes.
        if (antes != null) t.put("nombre_antes", antes).put("nombre_auto", 1);
        t.getJSONArray("pasadas").put(new JSONObject().put("n", 1).put("notas", new JSONArray())
            .put("traza", new JSONArray("[[43.10,-2.2,0,50,0,0,0],[43.12,-2.2,0,50,1,0,9],[43.20,-2.1,0,50,2,0,99]]")));
        Almacen.guardar(c, t);
    }

    /**
     * optString gives "" when the stage has no name.
     */
    private String nombre(String id) { return Almacen.leer(c, id).optString("nombre"); }

    @Test
    public void unTramoNuevoTomaElNombreDeLosSitiosDeSusExtremosYUnoConNombreSeQuedaIgual() throws Exception {
        tramo("n3", "Tramo nuevo 3", 0, null);
        tramo("puesto", "Subida a Nuarbe", 0, null);
        tramo("r1_2", "Tramo nuevo 9", 1, null);
        Nombres.pendientes(c);
        // The rename has not finished when pendientes returns, so this polls up to 100 times every
        // 50 ms (about 5 s) until n3 loses its "Tramo" prefix.
        for (int i = 0; i < 100 && nombre("n3").startsWith("Tramo"); i++) Thread.sleep(50);
        // "Tramo nuevo 3" becomes "TN3", then start place – end place, and the old name goes into
        // nombre_antes.
        assertEquals("TN3 Bidero – Nuarbe", nombre("n3"));
        assertEquals("Tramo nuevo 3", Almacen.leer(c, "n3").optString("nombre_antes"));
        // A name without the default prefix is left alone, and r1_2 keeps even a default name
        // because it was saved with rallyId 1 instead of 0.
        assertEquals("Subida a Nuarbe", nombre("puesto"));
        assertEquals("Tramo nuevo 9", nombre("r1_2"));
    }

    @Test
    public void unNombreDeUnaVersionAnteriorSeRehaceDesdeElPrimeroYLuegoSeRespeta() throws Exception {
        // An old automatic name "TN3 Azpeitia" is rebuilt from nombre_antes, giving the same
        // result as a fresh stage.
        tramo("viejo", "TN3 Azpeitia", 0, "Tramo nuevo 3");
        Nombres.nombrar(c, "viejo");
        assertEquals("TN3 Bidero – Nuarbe", nombre("viejo"));
        // After a rename by hand, a second nombrar call keeps "Mi tramo".
        Almacen.actualizar(c, "viejo", t -> { t.put("nombre", "Mi tramo"); return true; });
        Nombres.nombrar(c, "viejo");
        assertEquals("Mi tramo", nombre("viejo"));
    }

    @Test
    public void unCambioDeNombreQueNoLlegaADiscoNoSeDaPorGuardado() throws Exception {
        tramo("lleno", "Subida a Nuarbe", 0, null);
        // Una carpeta en el sitio del temporal: la escritura falla, como con la memoria llena.
        assertTrue(new File(Almacen.fichero(c, "lleno").getPath() + ".tmp").mkdir());
        // The directory at the temporary file's path makes the write fail; actualizar must return
        // false and the stored name must stay unchanged.
        assertFalse(Almacen.actualizar(c, "lleno", t -> { t.put("nombre", "Mi tramo"); return true; }));
        assertEquals("Subida a Nuarbe", nombre("lleno"));
    }
}
