/*
 * Exercises the settings screen, both for one stage (opened with a "clave" extra) and for the
 * general parameters (opened without one). Each control is pressed through its visible text. The
 * tests check the value saved in Ajustes and, where needed, that it shows again after the activity
 * is recreated. They also cover custom words with typed or drawn symbols, join symbols, factory
 * reset and the rule that note limits never cross.
 */
package com.drasator.cmanota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VolanteActivityTest {
    private final Context c = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can call recreate(). After that, the activity and its views are new
     * instances.
     */
    private ActivityController<VolanteActivity> ctl;

    private View abrir(Intent extras) {
        ctl = Robolectric.buildActivity(VolanteActivity.class, extras.setClass(c, VolanteActivity.class)).setup();
        return raiz();
    }

    /**
     * Looked up on every call, because recreate() replaces the window and a stored view would be
     * stale.
     */
    private View raiz() { return ctl.get().getWindow().getDecorView(); }

    /** Pulsa el botón «boton» de la fila cuyo título es «fila». */
    private void enFila(String fila, String boton) {
        // Searches only inside the row of the exact title, so a "+" or "−" in another row is never
        // pressed.
        UnTramo.pulsar((View) UnTramo.ver(raiz(), fila, false).getParent(), boton);
    }

    /** El bloque que sigue a la etiqueta de sección «etiqueta». */
    private View bloque(String etiqueta) {
        View e = UnTramo.ver(raiz(), etiqueta, false);
        android.view.ViewGroup cuerpo = (android.view.ViewGroup) e.getParent();
        // Returns the sibling right after the section label in the same parent, so a search inside
        // it cannot match the same text in another section.
        return cuerpo.getChildAt(cuerpo.indexOfChild(e) + 1);
    }

    private static View dialogo() {
        // The dialog is shown through the main looper, so pending work is run before taking the
        // latest dialog.
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    }

    private static void boton(int cual) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(cual).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The field is found by its hint text and cast to EditText. A view of another type would throw
     * ClassCastException.
     */
    private static void escribir(View v, String pista, String texto) { ((EditText) PantallasTest.ver(v, pista)).setText(texto); }

    @Test
    public void losAjustesDeUnTramoSeGuardanYSeVuelvenAVer() {
        abrir(new Intent().putExtra("clave", "rally_12").putExtra("tramo", "Coll de Pal").putExtra("rally", "Rally Prueba"));
        assertNotNull(UnTramo.ver(raiz(), "Rally Prueba · Coll de Pal", false));
        assertNotNull(UnTramo.ver(raiz(), "ESTE RALLY", false));
        // The "Probar" button exists but is hidden on this screen.
        assertEquals(View.GONE, UnTramo.ver(raiz(), "Probar", false).getVisibility());
        // One "+" on "Máx." gives 90 km/h, and two on "Pasadas" give 2, both saved under
        // "rally_12".
        enFila("Máx.", "+");
        enFila("Pasadas", "+");
        enFila("Pasadas", "+");
        assertEquals(90, Ajustes.velMax(c, "rally_12"));
        assertEquals(2, Ajustes.pasadasMax(c, "rally_12"));
        assertNotNull(UnTramo.ver(raiz(), "90 km/h", false));
        assertNotNull(UnTramo.ver((View) UnTramo.ver(raiz(), "Pasadas", false).getParent(), "2", false));
        UnTramo.pulsar(raiz(), "Parámetros generales  ›");
        Intent general = shadowOf(ctl.get()).getNextStartedActivity();
        // The general parameters are opened without a "clave" extra.
        assertNull(general.getStringExtra("clave"));
    }

    @Test
    public void losParametrosGeneralesSeGuardanSeVuelvenAVerYVuelvenALosDeFabrica() {
        // Seven learned limits. The screen pairs consecutive values, showing 12–22 as grade 6 and
        // 22–47 as grade 5.
        Ajustes.aprendidos(c, new int[]{12, 22, 47, 92, 137, 182, 272});
        Ajustes.aliasVoz(c, "ras", "RAS");
        abrir(new Intent());
        // Cada control queda guardado y se ve al volver a la pantalla.
        enFila("3", "+");
        enFila("CON", "+");
        UnTramo.pulsar(raiz(), "Invertir sentido (si al girar a la derecha marca izquierda)");
        UnTramo.pulsar(raiz(), "Optimista: la de número más alto (más abierta)");
        UnTramo.pulsar(raiz(), "Sirena   ▶ escuchar");
        UnTramo.pulsar(raiz(), "Marcar LARGA y MUY LARGA en las notas");
        assertEquals(140, Ajustes.limites(c)[4]);
        assertEquals(25, Ajustes.con(c));
        assertTrue(Ajustes.invertir(c));
        assertFalse(Ajustes.conservadora(c));
        assertEquals(2, Ajustes.alarma(c));
        assertFalse(Ajustes.largaActiva(c));
        assertNull(UnTramo.ver(raiz(), "giro normal", true));
        // Recreating the activity shows the saved values are read back rather than kept in the old
        // views.
        ctl.recreate();
        assertNotNull(UnTramo.ver(raiz(), "más de 270°", false));
        assertNotNull(UnTramo.ver((View) UnTramo.ver(raiz(), "3", false).getParent(), "140°", false));
        assertTrue(((android.widget.CheckBox) UnTramo.ver(raiz(), "Invertir sentido", true)).isChecked());

        // Lo aprendido se ve y se olvida.
        assertNotNull(UnTramo.ver(raiz(), "6: 12–22° · 5: 22–47°", true));
        UnTramo.pulsar(raiz(), "Borrar lo aprendido");
        // The positive button confirms the wipe, and the label falls back to the "todavía nada"
        // text.
        boton(AlertDialog.BUTTON_POSITIVE);
        ShadowLooper.idleMainLooper();
        assertNull(Ajustes.aprendidos(c));
        assertNotNull(UnTramo.ver(raiz(), "todavía nada (corrige una curva arrastrando)", false));

        // Lo aprendido de la voz, igual.
        UnTramo.pulsar(raiz(), "Olvidar");
        boton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Ajustes.aliasVoz(c).isEmpty());
        // Once no voice aliases are left, the "Olvidar" button is removed.
        assertNull(UnTramo.ver(raiz(), "Olvidar", false));

        UnTramo.pulsar(raiz(), "Volver a los valores de fábrica");
        boton(AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(Ajustes.POR_DEFECTO, Ajustes.limites(c));
        assertFalse(Ajustes.invertir(c));
        assertTrue(Ajustes.largaActiva(c));
        // After the factory reset the "CON" row shows 20 again.
        assertNotNull(UnTramo.ver((View) UnTramo.ver(raiz(), "CON", false).getParent(), "20", false));
    }

    @Test
    public void unaPalabraSeAnadeSeDibujaSuSimboloYSeQuita() {
        abrir(new Intent());
        UnTramo.pulsar(raiz(), "+ Palabra nueva");
        // "ojo " is stored as "OJO": trimmed and upper-cased.
        escribir(dialogo(), "Palabra (p. ej. OJO)", "ojo ");
        escribir(dialogo(), "Qué significa (p. ej. cuidado)", "cuidado");
        escribir(dialogo(), "Símbolo escrito (p. ej. Ø, FF, NC)", "!!");
        boton(AlertDialog.BUTTON_POSITIVE);
        List<String[]> dic = Ajustes.diccionario(c);
        assertArrayEquals(new String[]{"OJO", "cuidado", "!!"}, dic.get(dic.size() - 1));

        // Un trazo en el lienzo gana a lo escrito.
        UnTramo.pulsar(raiz(), "OJO   cuidado");
        Simbolo.Lienzo lienzo = UnTramo.buscar(dialogo(), Simbolo.Lienzo.class);
        assertTrue(lienzo.getWidth() > 0);
        long t = SystemClock.uptimeMillis();
        float l = lienzo.getWidth();
        // A stroke from 10% to 90% of the canvas width on both axes replaces the typed "!!" with
        // "dib:10,10 90,90".
        lienzo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, l * 0.1f, l * 0.1f, 0));
        lienzo.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, l * 0.9f, l * 0.9f, 0));
        lienzo.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, l * 0.9f, l * 0.9f, 0));
        boton(AlertDialog.BUTTON_POSITIVE);
        dic = Ajustes.diccionario(c);
        assertEquals("dib:10,10 90,90", dic.get(dic.size() - 1)[2]);

        UnTramo.pulsar(raiz(), "OJO   cuidado");
        dialogo();
        // The neutral button deletes the word, leaving the dictionary one entry shorter.
        boton(AlertDialog.BUTTON_NEUTRAL);
        assertNull(UnTramo.ver(raiz(), "OJO   cuidado", false));
        assertEquals(dic.size() - 1, Ajustes.diccionario(c).size());

        // Sin palabra no se guarda nada.
        UnTramo.pulsar(raiz(), "+ Palabra nueva");
        // Only a meaning is filled in, so nothing is added.
        escribir(dialogo(), "Qué significa (p. ej. cuidado)", "nada");
        boton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(dic.size() - 1, Ajustes.diccionario(c).size());
    }

    @Test
    public void losSimbolosDeLasUnionesSeCambianYVuelvenAlDeFabrica() {
        abrir(new Intent());
        UnTramo.pulsar(bloque("SÍMBOLOS DE LAS UNIONES"), "CON");
        // " y| " is saved as "y". The example line shows it between I5/D4 and I3.
        escribir(dialogo(), "Símbolo escrito (p. ej. →, /)", " y| ");
        boton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("y", Ajustes.simboloUnion(c, "CON"));
        assertEquals("I5/D4yI3 80", Simbolo.texto(Simbolo.lineas(c, VolanteActivity.ejemploUniones()).get(0)));
        UnTramo.pulsar(bloque("SÍMBOLOS DE LAS UNIONES"), "CON");
        dialogo();
        // The neutral button restores the default join symbol "→".
        boton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("→", Ajustes.simboloUnion(c, "CON"));
    }

    @Test
    public void losLimitesDeLasNotasNoSeCruzan() {
        abrir(new Intent());
        // Six "+" presses on row "6" leave limites[1] at 40, and eight "−" presses on row "5"
        // leave limites[2] at 45, so neither crosses a neighbouring limit.
        for (int i = 0; i < 6; i++) enFila("6", "+");
        assertEquals(40, Ajustes.limites(c)[1]);
        for (int i = 0; i < 8; i++) enFila("5", "−");
        assertEquals(45, Ajustes.limites(c)[2]);
    }
}
