package com.drasator.cmanota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.util.Arrays;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RegistroVozTest {
    /**
     * Captured when the test object is built, before any upload starts, and handed to
     * Espera.acabados so it can tell these existing threads from the ones the first upload starts.
     */
    private final Set<Thread> ajenas = Espera.hilos("lecturas");
    @After public void parar() { Suplentes.parar(); }

    /**
     * Returns the first reading whose id starts with "voz_", or null if none has arrived yet, so
     * Espera.hasta can poll it until the upload lands.
     */
    private static JSONObject voz() {
        for (String id : Suplentes.lecturas.keySet()) if (id.startsWith("voz_")) return Suplentes.lecturas.get(id);
        return null;
    }

    @Test
    public void elRegistroDeVozSubeConLasLecturasYSinRedSeQuedaParaLaSiguiente() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // Forces Lecturas' static 'subiendo' flag to false through reflection, so the test starts
        // with no upload recorded as in progress.
        ReflectionHelpers.setStaticField(Lecturas.class, "subiendo", false);
        // Records that "izquierda tres ras" was heard and produced the single note "IZQ 3 · RAS".
        RegistroVoz.apuntar(c, "grabar", "izquierda tres ras", Arrays.asList("IZQ 3 · RAS"), null, null);
        Ajustes.aliasVoz(c, "raz", "RAS");
        Suplentes.arrancar();
        Suplentes.parar();                      // sin red
        Lecturas.subirPendientes(c);
        Espera.acabados("lecturas", ajenas);
        // After the failed upload, the preferences file must hold no "voz_m" key, so the entry is
        // still pending for the next attempt.
        assertFalse(c.getSharedPreferences("cmanota_lecturas", 0).contains("voz_m"));
        Suplentes.arrancar();
        Lecturas.subirPendientes(c);
        Espera.hasta(() -> voz() != null);
        JSONObject tramo = voz().getJSONObject("tramo");
        assertEquals("izquierda tres ras", tramo.getJSONArray("voz").getJSONObject(0).getString("oido"));
        assertEquals("IZQ 3 · RAS", tramo.getJSONArray("voz").getJSONObject(0).getJSONArray("anotadas").getString(0));
        // The alias saved as "raz" comes back under the key "RAZ".
        assertEquals("RAS", tramo.getJSONObject("aprendido").getString("RAZ"));
    }
}
