/*
 * Calls Cuenta.llamar with "entrar" twice. While Suplentes runs, a rejected login must return ok
 * false with an error text and no "_red" flag. After Suplentes.parar, the same call must return ok
 * false with "_red" true, and Cuenta.dentro must stay false. parar runs once mid-test and again in
 * @After.
 */
package com.drasator.cmanota;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CuentaTest {
    @Before public void arrancar() throws Exception { Suplentes.arrancar(); }
    @After public void parar() { Suplentes.parar(); }

    @Test
    public void unaClaveMalaDaSuErrorYSinServidorDaRed() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        JSONObject entrar = new JSONObject().put("usuario", "laura@drasa.example").put("clave", "rally2024");
        JSONObject r = Cuenta.llamar(c, "entrar", entrar, false);
        assertFalse(r.optBoolean("ok"));
        assertFalse(r.optString("error").isEmpty());
        assertFalse(r.has("_red"));

        // With the server gone, the failure is at network level, which "_red" tells apart from an
        // application error.
        Suplentes.parar();
        r = Cuenta.llamar(c, "entrar", entrar, false);
        assertFalse(r.optBoolean("ok"));
        assertTrue(r.optBoolean("_red"));
        assertFalse(Cuenta.dentro(c));
    }
}
