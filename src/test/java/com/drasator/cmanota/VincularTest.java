package com.drasator.cmanota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VincularTest {
    private final Context c = RuntimeEnvironment.getApplication();
    /**
     * The decor view of My Account, set before each test and searched by the helpers.
     */
    private View raiz;

    /** Pablo, sin equipo, abre Mi cuenta. */
    @Before public void abrir() throws Exception {
        Manos.entrar(c, "pablo@drasa.example", "pablo123");
        raiz = Robolectric.setupActivity(MiCuentaActivity.class).getWindow().getDecorView();
        // The account state loads in the background, so the test waits until the screen shows it
        // has no team.
        Espera.hasta(() -> PantallasTest.ver(raiz, "Sin equipo") != null);
    }
    @After public void parar() { Suplentes.parar(); }

    /** Escribe o pega el texto en el diálogo de vincular y pulsa «Vincular». */
    private void vincular(String texto) throws Exception {
        // Each call opens a fresh dialog from the account screen, so vincular can be called
        // several times in one test.
        PantallasTest.tocar(raiz, "Vincular con CM Manager (código del jefe de equipo)");
        AlertDialog d = Manos.dialogo("Vincular con CM Manager");
        Manos.escribir(d.getWindow().getDecorView(), "Código (p. ej. MTM5-FBU8)", texto);
        Manos.pulsar(d, AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * String.valueOf turns a dialog with no message into "null" rather than throwing.
     */
    private static String mensaje(AlertDialog d) { return String.valueOf(shadowOf(d).getMessage()); }

    @Test
    public void unCodigoEscritoVinculaConElEquipo() throws Exception {
        // A lowercase code with its dash is accepted.
        vincular("mtm5-fbu8");
        assertEquals("Vinculada · Equipo Escudería Drasa · Piloto · 21", mensaje(Manos.dialogo("Vinculada")));
        assertEquals("Escudería Drasa", Cuenta.equipo(c).getString("nombre"));
    }

    @Test
    public void unEnlacePegadoValeYUnCodigoMaloNoLlegaAlServidor() throws Exception {
        // A text that is not a code only gets the "Código no válido" dialog, and the same screen
        // is used for the next attempt.
        vincular("nada");
        Manos.dialogo("Código no válido");
        // The code can also come as the "k" parameter of a pasted link.
        vincular("https://cm.example/vincular?k=k7q2zx9d");
        assertTrue(mensaje(Manos.dialogo("Vinculada")).startsWith("Vinculada · Equipo Escudería Drasa · Copiloto · 12"));
    }

    @Test
    public void elCodigoDeOtroEquipoPreguntaYConSiCambia() throws Exception {
        vincular("MTM5FBU8");
        Manos.dialogo("Vinculada");
        Suplentes.cm.datos.getJSONArray("codigos").put(new JSONObject()
                .put("llave", "SIL7CM20").put("cuenta", 3).put("equipo", 5).put("rol", "Piloto").put("coche", "7"));
        vincular("SIL7-CM20");
        AlertDialog d = Manos.dialogo("¿Cambiar de equipo?");
        // Because the account already belongs to a team, the switch has to be confirmed first.
        assertEquals("Ya estás en el equipo «Escudería Drasa»: se te quitará de ese equipo.", mensaje(d));
        Manos.pulsar(d, AlertDialog.BUTTON_POSITIVE);
        assertTrue(mensaje(Manos.dialogo("Vinculada")).contains("Esta app no está entre las que ha elegido"));
        // After the switch the app keeps no team, matching the notice that this app is not one of
        // those chosen.
        assertNull(Cuenta.equipo(c));
        // On the server, the third account's first link now points to team 5.
        assertEquals(5, Suplentes.cm.datos.getJSONArray("cuentas").getJSONObject(2)
                .getJSONArray("vinculaciones").getJSONObject(0).getInt("equipo"));
    }
}
