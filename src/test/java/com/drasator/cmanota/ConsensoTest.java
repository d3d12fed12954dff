/*
 * Checks that Consenso.combinar merges a tramo's pasadas into one new pasada. In that pasada,
 * notes that the pasadas read differently carry a "dudosa" text with each reading, and the input
 * tramo is left unchanged. The nota helper makes notes whose text comes from Almacen.texto, and
 * pasada wraps them with a fixed 800 m and a two-point traza. resumen flattens the result to one
 * line per note so that a single assertEquals can check the whole merge.
 */
package com.drasator.cmanota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConsensoTest {

    /**
     * The text is derived by Almacen.texto from the note's own fields, as for a recorded note; a
     * test can still overwrite it afterwards, as the hand-edited note does.
     */
    private static JSONObject nota(double km, String lado, String grado, int maximo) throws Exception {
        JSONObject n = new JSONObject().put("km", km).put("lado", lado).put("grado", grado)
            .put("maximo", maximo).put("mods", new JSONArray());
        return n.put("texto", Almacen.texto(n));
    }

    private static JSONObject pasada(int n, JSONObject... notas) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject x : notas) a.put(x);
        return new JSONObject().put("n", n).put("notas", a).put("metros", 800)
            .put("traza", new JSONArray("[[40,-3,0,50,0,0,0],[40.01,-3,0,50,1,0,800]]"));
    }

    private static String resumen(JSONObject buena) {
        StringBuilder s = new StringBuilder();
        JSONArray notas = buena.optJSONArray("notas");
        for (int i = 0; i < notas.length(); i++) {
            JSONObject n = notas.optJSONObject(i);
            // Almacen.km gives the comma-decimal form seen in the expectations, for example 0.110
            // becomes "0,11"; the "dudosa" text is appended in brackets only when the note has
            // one.
            s.append(n.optInt("n")).append(' ').append(Almacen.km(n.optDouble("km"))).append(' ')
                .append(n.optString("texto")).append(n.has("dudosa") ? " (" + n.optString("dudosa") + ")" : "").append('\n');
        }
        return s.toString();
    }

    @Test
    public void juntaLasPasadasYMarcaDudosasLasQueNoCoinciden() throws Exception {
        // The current grade table decides whether two readings agree: the 100° note recorded as 4
        // and the 110° one read as 3 both map to 3 today, so that pair is not dudosa.
        int[] lim = Ajustes.limites(RuntimeEnvironment.getApplication());
        // 1ª: la de 100° se grabó como 4 con otra tabla (hoy es 3); 2ª: una escrita a mano
        JSONObject hecha = nota(0.700, "DER", "1", 10).put("editada", true).put("texto", "DER 1 OJO");
        JSONObject tramo = new JSONObject().put("id", "t").put("pasadas", new JSONArray()
            .put(pasada(1, nota(0.100, "IZQ", "4", 100), nota(0.300, "DER", "5", 30), nota(0.500, "IZQ", "4", 60)))
            .put(pasada(2, nota(0.110, "IZQ", "3", 110), nota(0.310, "DER", "2", 150), hecha))
            .put(new JSONObject().put("n", 3).put("prueba", true)));
        // Snapshot of the input, compared again after combinar to prove the merge builds a new
        // object instead of editing the tramo.
        String antes = tramo.toString();

        // Expected trace: 0.100/0.110 agree, so the note is kept at the 2ª's km with no mark;
        // 0.300 DER 5 against 0.310 DER 2 is dudosa; 0.500 exists only in the 1ª and 0.700 only in
        // the 2ª, so each shows "sin nota" for the other pasada, and the edited "DER 1 OJO" keeps
        // its text.
        JSONObject buena = Consenso.combinar(tramo, lim, true);
        assertEquals("1 0,11 IZQ 3\n"
            + "2 0,31 DER 2 (1ª: DER 5 · 2ª: DER 2)\n"
            + "3 0,50 IZQ 4 (1ª: IZQ 4 · 2ª: sin nota)\n"
            + "4 0,70 DER 1 OJO (1ª: sin nota · 2ª: DER 1 OJO)\n", resumen(buena));
        assertEquals(4, buena.optInt("n"));
        assertFalse(buena.optBoolean("prueba"));
        assertEquals(2, buena.getJSONArray("traza").length());
        assertEquals(antes, tramo.toString());

        // The third argument picks whose reading a disputed note keeps: true gave the 2ª's DER 2,
        // while false gives the 1ª's DER 5.
        assertEquals("DER 5", Consenso.combinar(tramo, lim, false).getJSONArray("notas")
            .getJSONObject(1).optString("texto"));

        // una prueba que se paró a medias no da el trazado ni los metros
        tramo.getJSONArray("pasadas").put(pasada(5, nota(0.110, "IZQ", "3", 110)).put("prueba", true)
            .put("metros", 400).put("traza", new JSONArray("[[40,-3,0,50,0,0,0],[40.002,-3,0,50,1,0,200],[40.004,-3,0,50,1,0,400]]")));
        buena = Consenso.combinar(tramo, lim, true);
        assertEquals(800, buena.optDouble("metros"), 0);
        assertEquals(2, buena.getJSONArray("traza").length());

        // Index 3 is removed before index 1 so that the first removal does not shift the second.
        // This leaves pasada 1 and the note-less prueba, and with only one pasada holding notes,
        // combinar returns null.
        tramo.getJSONArray("pasadas").remove(3);
        tramo.getJSONArray("pasadas").remove(1);
        assertNull(Consenso.combinar(tramo, lim, true));
    }

    @Test
    public void unaPasadaQueAcaboAntesDeUnaCurvaNoLaHaceDudosa() throws Exception {
        int[] lim = Ajustes.limites(RuntimeEnvironment.getApplication());
        // la 2ª, una prueba terminada a los 555 m, pasó la de 0,30 sin nota pero no llegó a la de 0,61
        JSONObject tramo = new JSONObject().put("id", "t").put("pasadas", new JSONArray()
            .put(pasada(1, nota(0.100, "IZQ", "3", 110), nota(0.300, "DER", "5", 30), nota(0.610, "IZQ", "4", 60)))
            .put(pasada(2, nota(0.110, "IZQ", "3", 110)).put("prueba", true).put("metros", 555)));
        assertEquals("1 0,11 IZQ 3\n"
            + "2 0,30 DER 5 (1ª: DER 5 · 2ª: sin nota)\n"
            + "3 0,61 IZQ 4\n", resumen(Consenso.combinar(tramo, lim, true)));
    }
}
