/*
 * Drives CuadernoActivity on a tramo saved under id "r12_34" through UnTramo, with Suplentes
 * started before each test and stopped after it. abrir opens the activity with that id. boton
 * presses a button on the newest dialog, and notas re-reads notes from Almacen, so assertions
 * check what was stored, not only what is shown. The tests cover how the two pasadas line up,
 * editing and deleting a note, saving the merged "buena" pasada, correcting grades to the table,
 * sharing as text and exporting GPX.
 */
package com.drasator.cmanota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;

import libcore.content.type.MimeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CuadernoActivityTest {
    private final Context c = RuntimeEnvironment.getApplication();

    @Before public void arrancar() throws Exception { Suplentes.arrancar(); }
    @After public void parar() { Suplentes.parar(); }

    /** 1ª: IZQ 3 y DER 5; 2ª: la misma curva leída IZQ 4, DER 5 y una IZQ 2 que la 1ª no tiene. */
    private void dosPasadas() throws Exception {
        UnTramo.guardar(c, "r12_34",
            UnTramo.pasada(1, 500, UnTramo.nota(1, 0.1, "IZQ", "3", 100), UnTramo.nota(2, 0.3, "DER", "5", 30)),
            UnTramo.pasada(2, 500, UnTramo.nota(1, 0.11, "IZQ", "4", 60), UnTramo.nota(2, 0.3, "DER", "5", 30),
                UnTramo.nota(3, 0.45, "IZQ", "2", 150)));
    }

    private Activity abrir() {
        return Robolectric.buildActivity(CuadernoActivity.class,
            new Intent(c, CuadernoActivity.class).putExtra("id", "r12_34")).setup().get();
    }

    /**
     * Idling first lets the dialog opened by the previous tap appear; idling after the click lets
     * the posted save and refresh finish before the caller asserts.
     */
    private static void boton(int cual) {
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(cual).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The argument is the position in the stored "pasadas" array, not the pasada's n.
     */
    private JSONArray notas(int pasada) {
        return Almacen.leer(c, "r12_34").optJSONArray("pasadas").optJSONObject(pasada).optJSONArray("notas");
    }

    @Test
    public void elCuadernoAlineaLasPasadasSeEditaYHaceLaPasadaBuena() throws Exception {
        dosPasadas();
        Activity a = abrir();
        View raiz = a.getWindow().getDecorView();
        assertNotNull(UnTramo.ver(raiz, "Rally Prueba · 2 notas · 2 pasadas · 0,50 km de trazado", false));
        // La IZQ 3 de la 1ª lleva al lado lo que leyó la 2ª; la IZQ 2 solo está en la 2ª.
        View fila = (View) UnTramo.ver(raiz, "IZQ 3", false).getParent().getParent();
        assertNotNull(UnTramo.ver(fila, "2ª pasada", false));
        assertNotNull(UnTramo.ver(fila, "IZQ 4", false));
        assertNotNull(UnTramo.ver((View) UnTramo.ver(raiz, "IZQ 2", false).getParent(), "solo en la 2ª pasada", false));

        // Cambiar el texto de una nota y borrar otra.
        UnTramo.pulsar(raiz, "IZQ 3");
        ShadowLooper.idleMainLooper();
        EditText campo = UnTramo.buscar(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class);
        // Typed in lower case with a trailing space; the stored text is expected as "IZQ 3 OJO",
        // with "editada" set.
        campo.setText("izq 3 ojo ");
        boton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("IZQ 3 OJO", notas(0).optJSONObject(0).optString("texto"));
        assertTrue(notas(0).optJSONObject(0).optBoolean("editada"));
        assertNotNull(UnTramo.ver(raiz, "IZQ 3 OJO", false));
        UnTramo.pulsar(raiz, "DER 5");
        // The neutral button deletes the note: the 1ª is left with one note, and DER 5 now shows
        // as found only in the 2ª.
        boton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(1, notas(0).length());
        assertNotNull(UnTramo.ver((View) UnTramo.ver(raiz, "DER 5", false).getParent(), "solo en la 2ª pasada", false));

        // La pasada buena se guarda la última y es la que se canta.
        UnTramo.pulsar(raiz, "Pasada buena con las 2 pasadas");
        boton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Guardada como pasada 3ª: es la que se canta", ShadowToast.getTextOfLatestToast());
        JSONObject t = Almacen.leer(c, "r12_34");
        assertEquals(3, t.optJSONArray("pasadas").length());
        assertEquals(3, Almacen.pasadaCantada(t).optInt("n"));
        assertNotNull(UnTramo.ver(raiz, "Pasada buena con las 3 pasadas", false));
    }

    @Test
    public void lasNotasQueNoCumplenLaTablaSePonenSegunElla() throws Exception {
        // The hand-edited DER 5 at 100° breaks the table too (2 of 2), but after "Poner todas" it
        // keeps grade 5. IZQ 3 at 60° becomes 4 with "antes_era" 3, leaving 1 of 2.
        JSONObject mano = UnTramo.nota(2, 0.3, "DER", "5", 100).put("editada", true);
        UnTramo.guardar(c, "r12_34", UnTramo.pasada(1, 500, UnTramo.nota(1, 0.1, "IZQ", "3", 60), mano));
        View raiz = abrir().getWindow().getDecorView();
        assertNotNull(UnTramo.ver(raiz, "2 de 2 notas no cumplen la tabla de grados", false));
        assertNotNull(UnTramo.ver(raiz, "Según la tabla (60°) debería ser 4, no 3", false));
        UnTramo.pulsar(raiz, "Poner todas según la tabla");
        boton(AlertDialog.BUTTON_POSITIVE);
        JSONObject n = notas(0).optJSONObject(0);
        assertEquals("4", n.optString("grado"));
        assertEquals("IZQ 4", n.optString("texto"));
        assertEquals("3", n.optString("antes_era"));
        assertEquals("5", notas(0).optJSONObject(1).optString("grado"));
        assertNotNull(UnTramo.ver(raiz, "cambiada: antes era 3 · ", true));
        assertNotNull(UnTramo.ver(raiz, "1 de 2 notas no cumplen la tabla de grados", false));
    }

    @Test
    public void sinDosPasadasConNotasNoHayPasadaBuena() throws Exception {
        // The 2ª pasada has no notes, so only one pasada qualifies: a toast appears and nothing is
        // added to storage.
        UnTramo.guardar(c, "r12_34", UnTramo.pasada(1, 500, UnTramo.nota(1, 0.1, "IZQ", "3", 100)), UnTramo.pasada(2, 500));
        View raiz = abrir().getWindow().getDecorView();
        UnTramo.pulsar(raiz, "Pasada buena con las 2 pasadas");
        assertEquals("Hacen falta 2 pasadas con notas", ShadowToast.getTextOfLatestToast());
        assertEquals(2, Almacen.leer(c, "r12_34").optJSONArray("pasadas").length());
    }

    @Test
    public void elCuadernoSeComparteComoTextoYLaUltimaPasadaSeBajaEnGpx() throws Exception {
        dosPasadas();
        Activity a = abrir();
        View raiz = a.getWindow().getDecorView();
        UnTramo.pulsar(raiz, "Compartir");
        // Sharing starts a chooser whose wrapped intent carries the notebook as plain text in
        // EXTRA_TEXT.
        Intent elegir = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, elegir.getAction());
        String texto = elegir.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(texto, texto.startsWith("CM Anota · Coll de Pal\nRally Prueba\nTabla: recta <10° · 6 <20°"));
        assertTrue(texto, texto.contains("== Pasada 2 · 0,50 km · 3 notas ==\n0,11  IZQ 4  | máx 60° entrada 60° · 40 m"));

        // El MediaStore de Robolectric solo admite tipos que conoce su tabla: se le enseña el del .gpx.
        MimeMap conGpx = MimeMap.getDefault().buildUpon().addMimeMapping("application/gpx+xml", "gpx").build();
        MimeMap.setDefaultSupplier(() -> conGpx);
        ByteArrayOutputStream gpx = new ByteArrayOutputStream();
        // The test relies on the export being inserted at Downloads id 1, so the written bytes
        // land in the gpx buffer.
        shadowOf(a.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), gpx);
        UnTramo.pulsar(raiz, "GPX");
        ShadowLooper.idleMainLooper();
        // The file name uses the last pasada's n, which is 2 here.
        assertEquals("CMAnota_Coll_de_Pal_2.gpx está en Descargas.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        String x = gpx.toString("UTF-8");
        assertTrue(x, x.contains("<name>IZQ 2</name></wpt>"));
        // split returns one more piece than there are matches, so this counts the trkpt elements.
        assertEquals(51, x.split("<trkpt ").length - 1);
        assertTrue(x, x.contains("<trkpt lat=\"41.9\" lon=\"2.3\"><ele>100.0</ele><time>2023-11-14T22:13:20Z</time></trkpt>"));
    }

    @Test
    public void unaPasadaSinTrazaNoDaGpx() throws Exception {
        // A pasada with 0 metros has no traza, so the GPX action shows a "Sin trazado" dialog.
        JSONObject p = UnTramo.pasada(1, 0, UnTramo.nota(1, 0.1, "IZQ", "3", 100));
        UnTramo.guardar(c, "r12_34", p);
        Activity a = abrir();
        UnTramo.pulsar(a.getWindow().getDecorView(), "GPX");
        ShadowLooper.idleMainLooper();
        assertEquals("Sin trazado", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
