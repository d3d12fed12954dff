/*
 * Records samples with Crudo.apuntar into a pasada's "crudo" array, then passes that array to
 * Revisor.revisar together with two curve notes. The check is that revisar removes, in place, the
 * note that falls where the car had slowed down, and returns one log line explaining why.
 */
package com.drasator.cmanota;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrudoTest {

    @Test
    public void revisorLeeElCrudoYQuitaLaManiobraAlParar() throws Exception {
        JSONObject pasada = new JSONObject();
        // a 15 m/s hasta los 480 m y luego a 2 m/s; el volante sube en cada tramo de 50 m
        for (int m = 0; m <= 500; m += 5)
            Crudo.apuntar(pasada, 1000L + m * 100, m % 50, m, 0.1, m <= 480 ? 15f : 2f);
        // A NaN sample must not be stored: the array length stays 101.
        Crudo.apuntar(pasada, 99000L, Double.NaN, 10, 0, 15);
        JSONArray crudo = pasada.getJSONArray("crudo");
        assertEquals(101, crudo.length());
        assertEquals("[1500,5,5,0.1,150]", crudo.getJSONArray(1).toString());

        JSONArray curvas = new JSONArray()
            .put(new JSONObject().put("km", 0.460).put("metros", 15).put("lado", "IZQ").put("grado", "4").put("texto", "IZQ 4"))
            .put(new JSONObject().put("km", 0.485).put("metros", 10).put("lado", "IZQ").put("grado", "3").put("texto", "IZQ 3"));
        // IZQ 3 at 0.485 km lies past 480 m, where speed drops to 2 m/s (7.2 km/h, logged as 7).
        // IZQ 4 at 0.460 km is still at 15 m/s, so it stays in curvas.
        List<String> log = Revisor.revisar(curvas, 500, crudo, 500);
        assertEquals(1, curvas.length());
        assertEquals("IZQ 4", curvas.getJSONObject(0).optString("texto"));
        assertEquals("[Quitada IZQ 3 en km 0,49: maniobra al parar (7 km/h)]", log.toString());
    }
}
