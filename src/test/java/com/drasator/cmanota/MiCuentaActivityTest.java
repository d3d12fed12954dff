/*
 * Drives the account screen through its fields and dialogs, then checks each change both on screen
 * and in the first account of Suplentes.cm.datos. laura() reads that account again on every call.
 * Each test logs in with Manos.entrar and waits for the "DATOS" text before touching any field,
 * and Suplentes.parar runs after every test. The tests cover the data form with its province list,
 * name and password checks, a phone change confirmed by a code, and leaving a team.
 */
package com.drasator.cmanota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MiCuentaActivityTest {
    /**
     * Application context from Robolectric, used to log in before the activity is built.
     */
    private final Context c = RuntimeEnvironment.getApplication();
    private View raiz;

    @Before public void abrir() throws Exception {
        Manos.entrar(c);
        // setupActivity takes the activity through create, start and resume; the decor view is
        // kept so text searches cover the whole window.
        raiz = Robolectric.setupActivity(MiCuentaActivity.class).getWindow().getDecorView();
        // "DATOS" is not guaranteed to be on screen right after setup, so the test polls for it
        // before reading any field.
        Espera.hasta(() -> PantallasTest.ver(raiz, "DATOS") != null);
    }
    @After public void parar() { Suplentes.parar(); }

    /**
     * Reads account 0 afresh on each call, so asserts see the server state after a save rather
     * than an earlier copy.
     */
    private JSONObject laura() throws Exception { return Suplentes.cm.datos.getJSONArray("cuentas").getJSONObject(0); }

    @Test
    public void cambiaLosDatosConLaProvinciaDeLaListaDelServidor() throws Exception {
        assertEquals("Laura", Manos.campo(raiz, "Nombre").getText().toString());
        Manos.escribir(raiz, "Población", "Verín");
        Manos.campo(raiz, "Provincia").performClick();
        AlertDialog d = Manos.dialogo("Provincia");
        // The item is counted from the end (length − 2), so the pick does not depend on how many
        // provinces come before it.
        shadowOf(d).clickOnItem(shadowOf(d).getItems().length - 2);   // Ceuta
        PantallasTest.tocar(raiz, "Guardar");
        // The save is known to be done only once the "Guardado" toast appears; asserting earlier
        // could read the account before the server call returns.
        Espera.hasta(() -> "Guardado".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Verín", laura().getString("poblacion"));
        assertEquals("Ceuta", laura().getString("provincia"));
        // The field itself must show the chosen province after saving, not only the stored data.
        assertEquals("Ceuta", Manos.campo(raiz, "Provincia").getText().toString());
    }

    @Test
    public void sinNombreNoSeGuardaYUnaClaveCortaNoSeMandaPeroUnaBuenaSi() throws Exception {
        // A name made only of spaces counts as missing: the save is refused with "Falta el nombre"
        // and the stored name stays "Laura".
        Manos.escribir(raiz, "Nombre", "  ");
        PantallasTest.tocar(raiz, "Guardar");
        Manos.dialogo("Falta el nombre");
        assertEquals("Laura", laura().getString("nombre"));

        PantallasTest.tocar(raiz, "Contraseña");
        AlertDialog d = Manos.dialogo("Cambiar la contraseña");
        Manos.escribir(d.getWindow().getDecorView(), "Contraseña actual", "rally2025");
        // "corta" has five characters, one short of the six the hint asks for, so "Contraseña
        // corta" appears and the stored key is unchanged.
        Manos.escribir(d.getWindow().getDecorView(), "Contraseña nueva (6 o más)", "corta");
        Manos.pulsar(d, AlertDialog.BUTTON_POSITIVE);
        Manos.dialogo("Contraseña corta");
        assertEquals("rally2025", laura().getString("clave"));

        PantallasTest.tocar(raiz, "Contraseña");
        d = Manos.dialogo("Cambiar la contraseña");
        Manos.escribir(d.getWindow().getDecorView(), "Contraseña actual", "rally2025");
        // "gravilla" has eight characters, so this attempt goes through and replaces the key.
        Manos.escribir(d.getWindow().getDecorView(), "Contraseña nueva (6 o más)", "gravilla");
        Manos.pulsar(d, AlertDialog.BUTTON_POSITIVE);
        Manos.dialogo("Hecho");
        assertEquals("gravilla", laura().getString("clave"));
    }

    @Test
    public void cambiaElTelefonoConElCodigoQueMandaCM() throws Exception {
        // ver matches whole text exactly, so the two spaces on each side of the number and the
        // check mark must match the label as drawn.
        PantallasTest.tocar(raiz, "Teléfono  600111222  ✓");
        AlertDialog d = Manos.dialogo("Cambiar el teléfono");
        Manos.escribir(d.getWindow().getDecorView(), "Teléfono móvil nuevo", "611222333");
        Manos.pulsar(d, AlertDialog.BUTTON_POSITIVE);
        d = Manos.dialogo("Código");
        // The code is taken from the account's "pendiente" record on the server, so the test
        // follows whatever code was generated.
        String codigo = laura().getJSONObject("pendiente").getString("codigo");
        Manos.escribir(d.getWindow().getDecorView(), "Código", codigo);
        Manos.pulsar(d, AlertDialog.BUTTON_POSITIVE);
        Manos.dialogo("Hecho");
        // After the code is accepted, the row label shows the new number with the same spacing.
        assertNotNull(PantallasTest.ver(raiz, "Teléfono  611222333  ✓"));
        assertEquals("611222333", laura().getString("telefono"));
    }

    @Test
    public void seDesvinculaDeSuEquipo() throws Exception {
        // The team row joins team name, role and number with " · ".
        PantallasTest.tocar(raiz, "Escudería Drasa · Piloto · 12");
        AlertDialog d = Manos.dialogo("¿Desvincularte de «Escudería Drasa»?");
        Manos.pulsar(d, AlertDialog.BUTTON_POSITIVE);
        // Polls until "Sin equipo" appears, then checks that the old row is gone and the account's
        // vinculaciones list is empty.
        Espera.hasta(() -> PantallasTest.ver(raiz, "Sin equipo") != null);
        assertNull(PantallasTest.ver(raiz, "Escudería Drasa · Piloto · 12"));
        assertEquals(0, laura().getJSONArray("vinculaciones").length());
    }
}
