package com.drasator.cmanota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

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
public class TramoActivityTest {
    private final Context c = RuntimeEnvironment.getApplication();

    @Before public void arrancar() throws Exception { Suplentes.arrancar(); }
    @After public void parar() { Suplentes.parar(); }

    /**
     * Sets the target class on the given intent and runs setup, which takes the activity through
     * create, start and resume before returning it.
     */
    private Activity abrir(Intent extras) {
        return Robolectric.buildActivity(TramoActivity.class,
            extras.setClass(c, TramoActivity.class)).setup().get();
    }

    private static void pintar(View v) {
        // Bitmap.createBitmap rejects a zero width or height, so a view that has not been laid out
        // is drawn onto a 1×1 bitmap. Idling the main looper then runs any work the draw posted.
        v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)));
        ShadowLooper.idleMainLooper();
    }

    private static boolean hayTesela(java.io.File f) {
        java.io.File[] fs = f.listFiles();
        // Searches the folder tree depth first for any .png file. listFiles returns null for a
        // missing folder or a plain file, which ends that branch.
        for (int i = 0; fs != null && i < fs.length; i++) if (fs[i].getName().endsWith(".png") || hayTesela(fs[i])) return true;
        return false;
    }

    @Test
    public void unTramoGuardadoSeResumeSeVeEnElMapaYGrabaConElTopeDePasadas() throws Exception {
        // Two passes over 500 m: the first with one note, the second with that note plus a "DER 5"
        // note at km 0.3.
        JSONObject t = UnTramo.guardar(c, "r12_34",
            UnTramo.pasada(1, 500, UnTramo.nota(1, 0.1, "IZQ", "3", 100)),
            UnTramo.pasada(2, 500, UnTramo.nota(1, 0.1, "IZQ", "3", 100), UnTramo.nota(2, 0.3, "DER", "5", 30)));
        String clave = GrabarActivity.claveVel(t);
        // With a limit of 3 and two saved passes, the summary reads "2/3 pasadas", and the next
        // recording is the last one allowed.
        Ajustes.pasadasMax(c, clave, 3);
        Activity a = abrir(new Intent().putExtra("id", "r12_34"));
        View raiz = a.getWindow().getDecorView();
        assertNotNull(UnTramo.ver(raiz, "Oficial 12,34 km · 2/3 pasadas", true));
        assertNotNull(UnTramo.ver(raiz, " 2 notas", true));
        // The 500 m track of each pass shows as "0,50 Km".
        assertNotNull(UnTramo.ver(raiz, "0,50 Km", false));
        assertEquals(View.VISIBLE, UnTramo.buscar(raiz, AltitudView.class).getVisibility());

        // Las teselas del mapa se bajan del suplente y quedan en el cajón.
        MapaView mapa = UnTramo.buscar(raiz, MapaView.class);
        pintar(mapa);
        java.io.File cajon = new java.io.File(c.getCacheDir(), "mapa");
        // Tile downloads run in the background, so this polls the "mapa" cache folder until at
        // least one tile file appears.
        Espera.hasta(() -> hayTesela(cajon));
        // Con zoom, la lista de las notas a la vista; sin zoom, ninguna.
        UnTramo.pulsar(raiz, "+");
        pintar(mapa);
        assertNotNull(UnTramo.ver(raiz, "DER 5", false));
        UnTramo.pulsar(raiz, "−");
        pintar(mapa);
        assertNull(UnTramo.ver(raiz, "DER 5", false));

        // La 3ª de 3: aviso de última pasada y a grabar.
        UnTramo.pulsar(raiz, "Grabar");
        assertEquals("Ojo: esta es tu última pasada permitida (3ª)", ShadowToast.getTextOfLatestToast());
        Intent g = shadowOf(a).getNextStartedActivity();
        assertEquals(GrabarActivity.class.getName(), g.getComponent().getClassName());
        assertEquals("r12_34", g.getStringExtra("id"));

        // Con el tope en 2 ya no quedan: se pregunta antes de grabar.
        Ajustes.pasadasMax(c, clave, 2);
        UnTramo.pulsar(raiz, "Grabar");
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Pasadas agotadas", shadowOf(d).getTitle().toString());
        assertNull(shadowOf(a).getNextStartedActivity());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(GrabarActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Ajustes: el volante con la clave de este tramo.
        UnTramo.pulsar(raiz, "Ajustes");
        Intent v = shadowOf(a).getNextStartedActivity();
        assertEquals(VolanteActivity.class.getName(), v.getComponent().getClassName());
        assertEquals(clave, v.getStringExtra("clave"));
        // "Rally Prueba" is the rally name UnTramo.guardar gives every saved stage.
        assertEquals("Rally Prueba", v.getStringExtra("rally"));
    }

    @Test
    public void unTramoDelEquipoSinGrabarNoSePruebaNiTieneCuadernoYSeGuardaAlGrabar() {
        // A team stage that was never saved, described only by extras, so it starts with 0 passes.
        Activity a = abrir(new Intent().putExtra("id", "r3_7").putExtra("nombre", "TC1 Sant Hilari")
            .putExtra("rally", "Rally Osona").putExtra("rally_id", 3).putExtra("tramo_id", 7).putExtra("km", 8.5));
        View raiz = a.getWindow().getDecorView();
        assertNotNull(UnTramo.ver(raiz, "TC1 Sant Hilari", false));
        assertNotNull(UnTramo.ver(raiz, "Oficial 8,50 km · 0 pasadas", true));
        // With no passes there are no notes to try or to show, so each button opens a "Sin notas"
        // dialog instead of starting an activity.
        for (String b : new String[]{"Probar", "Cuaderno"}) {
            UnTramo.pulsar(raiz, b);
            assertEquals("Sin notas", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            assertNull(shadowOf(a).getNextStartedActivity());
        }
        // The stage file does not exist until recording starts. Pressing "Grabar" writes it with
        // the rally and stage ids taken from the extras.
        assertTrue(!Almacen.fichero(c, "r3_7").exists());
        UnTramo.pulsar(raiz, "Grabar");
        assertEquals("r3_7", shadowOf(a).getNextStartedActivity().getStringExtra("id"));
        JSONObject t = Almacen.leer(c, "r3_7");
        assertEquals(7, t.optInt("tramo_id"));
        assertEquals("Rally Osona", t.optString("rally"));
    }

    @Test
    public void lasPasadasSinNotasSeQuitanYSinNingunaElTramoSeBorraYSeCierra() throws Exception {
        // The first pass has no notes, so opening the stage removes it. The remaining pass,
        // numbered 2, is stored as pass 1.
        UnTramo.guardar(c, "r12_34", UnTramo.pasada(1, 500), UnTramo.pasada(2, 500, UnTramo.nota(1, 0.1, "IZQ", "3", 100)));
        assertNotNull(UnTramo.ver(abrir(new Intent().putExtra("id", "r12_34")).getWindow().getDecorView(), "Oficial 12,34 km · 1 pasada ·", true));
        assertEquals(1, Almacen.leer(c, "r12_34").getJSONArray("pasadas").getJSONObject(0).getInt("n"));
        // The only pass has no notes. Removing it leaves an empty stage, so the file is deleted
        // and the activity finishes at once.
        UnTramo.guardar(c, "r12_35", UnTramo.pasada(1, 500));
        assertTrue(abrir(new Intent().putExtra("id", "r12_35")).isFinishing());
        assertTrue(!Almacen.fichero(c, "r12_35").exists());
    }
}
