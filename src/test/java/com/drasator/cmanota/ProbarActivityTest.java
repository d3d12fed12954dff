/*
 * Tests ProbarActivity on stage r12_34: it guides the driver to the stage start, then opens
 * GrabarActivity with probar set. It also tests the reading inside the stage, where steering
 * samples lead to proposed changes to the notes. abrir() opens the screen and finishes
 * TextToSpeech setup by hand so speech is recorded. fija() sends GPS fixes a given number of
 * metres north of the start. volante() sends gravity samples in real time. The tests cover the
 * route to the start, the straight-line fallback, arriving while paused, calls and proposals in
 * the stage, the map turned to the heading, and accepting or keeping proposals.
 */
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
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class ProbarActivityTest {
    private final Context c = RuntimeEnvironment.getApplication();
    /**
     * Controller of the ProbarActivity under test, set by abrir() or directly in the last test.
     */
    private ActivityController<ProbarActivity> ctl;
    /**
     * Shadow of the speech engine; its spoken-text list is what the asserts read.
     */
    private ShadowTextToSpeech voz;

    @Before public void arrancar() throws Exception {
        Suplentes.arrancar();
        // Fine location is granted before every test so the activity receives GPS fixes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }
    @After public void parar() { Suplentes.parar(); }

    private View abrir() {
        ctl = Robolectric.buildActivity(ProbarActivity.class, new Intent(c, ProbarActivity.class).putExtra("id", "r12_34")).setup();
        // Takes the speech instance the activity created and calls its init listener with SUCCESS,
        // which the shadow does not do by itself.
        voz = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        voz.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return ctl.get().getWindow().getDecorView();
    }

    /** Una fija del GPS a 'm' metros al norte de la salida (negativo: antes de llegar), a 20 m/s. */
    private void fija(double m, float precision) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(UnTramo.lat(m)); l.setLongitude(UnTramo.LON);
        l.setAccuracy(precision); l.setSpeed(20); l.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the registered listeners, and idleMainLooper runs the
        // screen update it posts.
        shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the full text of the TextView that UnTramo.ver finds for the given start of text.
     */
    private static String texto(View raiz, String empieza) { return ((TextView) UnTramo.ver(raiz, empieza, true)).getText().toString(); }

    @Test
    public void lejosDeLaSalidaGuiaConLaRutaYAlLlegarPasaALaLectura() throws Exception {
        UnTramo.guardar(c, "r12_34", UnTramo.pasada(1, 500, UnTramo.nota(1, 0.1, "IZQ", "3", 100)));
        View raiz = abrir();
        // A fix 2000 m short of the start: far enough that the screen asks about routing.
        fija(-2000, 10);
        // Tramo de rally: se pregunta si la ruta debe evitarlo.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ir a la salida del tramo", shadowOf(d).getTitle().toString());
        // Answering yes makes the route line end with " · sin pasar por el tramo".
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Espera.hasta(() -> UnTramo.ver(raiz, "Llegas a la salida del tramo", false) != null);
        assertTrue(texto(raiz, "2,00 km · llegada ").endsWith(" · sin pasar por el tramo"));
        // The spoken text is also the assert message, so a failure shows what was said.
        assertTrue(voz.getSpokenTextList().get(0), voz.getSpokenTextList().get(0).startsWith("Vamos a la salida del tramo, a 2,0"));
        assertNotNull(UnTramo.ver(raiz, "Luego: salida del tramo", false));
        // At 300 m the distance is shown and the spoken instruction gains the "En 300 m," prefix.
        fija(-300, 10);
        assertNotNull(UnTramo.ver(raiz, "300 m", false));
        assertEquals("En 300 m, Llegas a la salida del tramo", voz.getLastSpokenText());
        // 10 m short with 10 m accuracy counts as arrival: GrabarActivity starts with probar set
        // and this screen finishes.
        fija(-10, 10);
        Intent g = shadowOf(ctl.get()).getNextStartedActivity();
        assertEquals(GrabarActivity.class.getName(), g.getComponent().getClassName());
        assertEquals("r12_34", g.getStringExtra("id"));
        assertTrue(g.getBooleanExtra("probar", false));
        assertTrue(ctl.get().isFinishing());
    }

    @Test
    public void sinRutaSeVaALaSalidaEnLineaRectaYLlegandoEnSegundoPlanoSeEsperaAVolver() throws Exception {
        UnTramo.guardar(c, "r12_34", UnTramo.pasada(1, 500, UnTramo.nota(1, 0.1, "IZQ", "3", 100)));
        // URL_RUTAS is static; swapping "/route/" for "/sin/" makes every route request fail in
        // this test.
        Ruta.URL_RUTAS = Ruta.URL_RUTAS.replace("/route/", "/sin/");   // el servicio de rutas no contesta
        View raiz = abrir();
        fija(-2000, 10);
        // Either answer leads to the route request here, which fails.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Espera.hasta(() -> UnTramo.ver(raiz, "Sin conexión para la ruta", false) != null);
        fija(-1500, 10);
        // Without a route the screen shows the straight-line distance, 1,5 km at this fix.
        assertNotNull(UnTramo.ver(raiz, "Salida del tramo a 1,5", true));
        // Llega con la app fuera de la vista: se avisa de voz y se pasa a la lectura al volver.
        ctl.pause();
        // Arrival while paused only speaks the reminder; no activity starts until resume.
        fija(-10, 10);
        assertEquals("Has llegado a la salida. Abre CM Anota para empezar la prueba.", voz.getLastSpokenText());
        assertNull(shadowOf(ctl.get()).getNextStartedActivity());
        ctl.resume();
        assertTrue(shadowOf(ctl.get()).getNextStartedActivity().getBooleanExtra("probar", false));
    }

    /** Muestras del volante (solo sensor de gravedad) con el giro dado, cada 50 ms durante 'ms' (de reloj de verdad,
     *  el que lee el volante). */
    private void volante(Sensor gravedad, double grados, int ms) throws InterruptedException {
        // Sends one sample every 50 ms: 200 ms gives 4 samples and 1000 ms gives 20.
        SensorManager sm = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
        for (int t = 0; t < ms; t += 50) {
            // The angle is negated before use; for grados −100, r is 100°, so x ≈ 9.8 × 0.985 ≈
            // 9.65 and y ≈ 9.8 × −0.174 ≈ −1.70.
            double r = Math.toRadians(-grados);
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravedad)
                .setValues(new float[]{(float) (9.8 * Math.sin(r)), (float) (9.8 * Math.cos(r)), 0}).setTimestamp(t).build());
            ShadowLooper.idleMainLooper();
            // The sample timestamps do not drive the steering, so the real 50 ms sleep keeps the
            // clock it reads in step with the samples.
            Thread.sleep(50);
        }
    }

    @Test
    public void enElTramoCantaLasNotasYSeAceptaLaCurvaQueLeeElVolante() throws Exception {
        // Notes at km 0.02 (IZQ 4) and km 0.15 (IZQ 2).
        UnTramo.guardar(c, "r12_34", UnTramo.pasada(1, 500, UnTramo.nota(1, 0.02, "IZQ", "4", 60),
            UnTramo.nota(2, 0.15, "IZQ", "2", 150)));
        Sensor gravedad = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        shadowOf((SensorManager) c.getSystemService(Context.SENSOR_SERVICE)).addSensor(gravedad);
        View raiz = abrir();
        // Con el GPS aún flojo en la salida no se pasa a la lectura: se prueba aquí.
        fija(0, 150);
        // At the start the first note is called straight away and shown 20 m ahead, which is km
        // 0.02.
        assertEquals("izquierda 4", voz.getLastSpokenText());
        assertEquals("20 m", texto(raiz, "20 m"));
        // Straight for 200 ms, turned −100 for 1 s, moved on 20 m, then straight for 600 ms: this
        // reading near the IZQ 4 note brings up a change proposal.
        volante(gravedad, 0, 200);
        volante(gravedad, -100, 1000);
        fija(20, 150);
        volante(gravedad, 0, 600);
        assertNotNull(UnTramo.ver(raiz, "CAMBIO · km", true));
        assertNotNull(UnTramo.ver(raiz, "Ahora se canta: IZQ 4", false));
        UnTramo.pulsar(raiz, "Aceptar");
        // Una curva a la derecha donde el tramo no tenía nota.
        fija(40, 150);
        // A turn of +100 at 40 m, where the stage has no note, brings up a new-curve proposal.
        volante(gravedad, 100, 1000);
        volante(gravedad, 0, 600);
        assertNotNull(UnTramo.ver(raiz, "CURVA NUEVA · km", true));
        UnTramo.pulsar(raiz, "Aceptar");
        // La nota ya cantada por delante no se vuelve a cantar al meterse la nueva detrás.
        fija(48, 150);
        // "izquierda 2" must be spoken exactly once even after a new note is inserted behind it.
        assertEquals(1, java.util.Collections.frequency(voz.getSpokenTextList(), "izquierda 2"));
        UnTramo.pulsar(raiz, "✕");
        // Destroying the activity ends the run; the stage is then read back from storage.
        ctl.pause().stop().destroy();
        JSONObject t = Almacen.leer(c, "r12_34");
        JSONArray pasadas = t.getJSONArray("pasadas");
        JSONArray cantadas = Almacen.pasadaCantada(t).getJSONArray("notas");
        // The accepted change stores the new text with the old "IZQ 4" in antes_era; the new curve
        // is note n 2, flagged nueva, with text ending "DER 3".
        assertEquals("IZQ 3", cantadas.getJSONObject(0).getString("texto"));
        assertEquals("IZQ 4", cantadas.getJSONObject(0).getString("antes_era"));
        assertTrue(cantadas.getJSONObject(1).getString("texto").endsWith("DER 3"));
        assertEquals(2, cantadas.getJSONObject(1).getInt("n"));
        assertTrue(cantadas.getJSONObject(1).getBoolean("nueva"));
        // La pasada de prueba se guarda aparte, con lo que leyó el volante.
        assertEquals(2, pasadas.length());
        assertTrue(pasadas.getJSONObject(1).getBoolean("prueba"));
        assertEquals(2, pasadas.getJSONObject(1).getInt("n"));
        assertEquals(2, pasadas.getJSONObject(1).getJSONArray("notas").length());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void conElMapaGiradoAlRumboSeVenLasTeselas() throws Exception {
        UnTramo.guardar(c, "r12_34", UnTramo.pasada(1, 500, UnTramo.nota(1, 0.1, "IZQ", "3", 100)));
        Sensor gravedad = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        shadowOf((SensorManager) c.getSystemService(Context.SENSOR_SERVICE)).addSensor(gravedad);
        View raiz = abrir();
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(UnTramo.lat(0)); l.setLongitude(UnTramo.LON);
        // A bearing of 30 gives the map a heading to turn to.
        l.setAccuracy(150); l.setSpeed(20); l.setBearing(30); l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // 100 ms of straight steering, that is 2 samples, before the map is checked.
        volante(gravedad, 0, 100);
        MapaView mapa = UnTramo.buscar(raiz, MapaView.class);
        assertTrue(mapa.girando());
        // Bitmap the size of the map; the polled pixel at (5, 5) is compared with a fixed
        // background colour.
        Bitmap b = Bitmap.createBitmap(mapa.getWidth(), mapa.getHeight(), Bitmap.Config.ARGB_8888);
        // Con la vista girada, la esquina deja de ser el fondo oscuro: tiene teselas.
        Espera.hasta(() -> { mapa.draw(new Canvas(b)); return b.getPixel(5, 5) != 0xFF131820; });
    }

    @Test
    public void conBuenGpsLaLecturaProponeLosCambiosYSeAceptaUnoYSeMantieneOtro() throws Exception {
        UnTramo.guardar(c, "r12_34", UnTramo.pasada(1, 500, UnTramo.nota(1, 0.02, "IZQ", "4", 60)));
        Sensor gravedad = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        shadowOf((SensorManager) c.getSystemService(Context.SENSOR_SERVICE)).addSensor(gravedad);
        // The ProbarActivity intent comes from tapping "Probar" in TramoActivity, so its extras
        // are whatever that screen sends.
        Activity tramo = Robolectric.buildActivity(TramoActivity.class,
            new Intent(c, TramoActivity.class).putExtra("id", "r12_34")).setup().get();
        UnTramo.pulsar(tramo.getWindow().getDecorView(), "Probar");
        ctl = Robolectric.buildActivity(ProbarActivity.class, shadowOf(tramo).getNextStartedActivity()).setup();
        // Accuracy 5 is good enough to hand over at the start, unlike the 150 used in the other
        // tests.
        fija(-10, 5);                     // buena fija en la salida: a la lectura
        // GrabarActivity is built from the intent ProbarActivity started, and the reading runs
        // there.
        ActivityController<GrabarActivity> lectura = Robolectric.buildActivity(GrabarActivity.class,
            shadowOf(ctl.get()).getNextStartedActivity()).setup();
        View raiz = lectura.get().getWindow().getDecorView();
        fija(0, 5);
        volante(gravedad, 0, 200);
        volante(gravedad, -100, 1000);
        fija(20, 5);
        volante(gravedad, 0, 600);
        assertNotNull(UnTramo.ver(raiz, "CAMBIO · km", true));
        assertNotNull(UnTramo.ver(raiz, "Ahora se canta: IZQ 4", false));
        UnTramo.pulsar(raiz, "Aceptar");
        // Accepting saves at once: grado becomes "3" and antes_era keeps "IZQ 4" before the
        // activity is destroyed.
        JSONObject cambiada = Almacen.pasadaCantada(Almacen.leer(c, "r12_34")).getJSONArray("notas").getJSONObject(0);
        assertEquals("3", cambiada.getString("grado"));
        assertEquals("IZQ 4", cambiada.getString("antes_era"));
        // Una curva a la derecha donde el tramo no tenía nota: se mantiene el tramo como estaba.
        fija(60, 5);
        volante(gravedad, 100, 1000);
        volante(gravedad, 0, 600);
        assertNotNull(UnTramo.ver(raiz, "CURVA NUEVA · km", true));
        // "Mantener" dismisses the proposal without adding a note, so only the original note
        // remains.
        UnTramo.pulsar(raiz, "Mantener");
        assertNull(UnTramo.ver(raiz, "CURVA NUEVA · km", true));
        lectura.pause().stop().destroy();
        JSONArray cantadas = Almacen.pasadaCantada(Almacen.leer(c, "r12_34")).getJSONArray("notas");
        assertEquals(1, cantadas.length());
        assertEquals("IZQ 4", cantadas.getJSONObject(0).getString("antes_era"));
    }
}
