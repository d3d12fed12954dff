/*
 * Drives GrabarActivity under Robolectric with simulated gravity readings for the wheel angle and
 * GPS fixes. It then checks what Almacen stores, what TextToSpeech says, what the screen shows,
 * what goes over Enlace and what the alarm plays. antes grants location and audio permissions,
 * adds a gravity sensor and starts Suplentes; despues tears down the activity and the fake
 * microphone. The helpers share the field ac, which grabar or a test reassigns and despues
 * destroys. The Detector runs on the real clock, so the sensor helpers sleep between samples.
 */
package com.drasator.cmanota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioTrack;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GrabarActivityTest {
    private final Application c = RuntimeEnvironment.getApplication();
    private final Sensor gravedad = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
    /**
     * The activity under test; each test sets it before despues uses it.
     */
    private ActivityController<GrabarActivity> ac;

    @Before public void antes() throws Exception {
        Suplentes.arrancar();
        shadowOf(c).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
        // Sensor events sent by volante only reach listeners of this registered sensor.
        shadowOf(sensores()).addSensor(gravedad);
    }

    @After public void despues() {
        // Follows the lifecycle order pause, stop, destroy; ac stays null only if a test failed
        // before opening an activity.
        if (ac != null) ac.pause().stop().destroy();
        ShadowAudioRecord.clearSource();
        Suplentes.parar();
    }

    @Test
    public void elMedidorEnsenaLosGradosDelVolante() {
        // The medidor extra opens the gauge mode, which shows the angle without recording.
        ac = Robolectric.buildActivity(GrabarActivity.class,
            new Intent(c, GrabarActivity.class).putExtra("medidor", true)).setup();
        volante(-30);
        assertFalse(GrabarActivity.grabandoAhora);
        // One sample at -30° is enough for VolanteView's grados field to read -30 within 0.5.
        assertEquals(-30.0, (double) ReflectionHelpers.getField(vista(VolanteView.class), "grados"), 0.5);
    }

    @Test
    public void unaPasadaGuardaSusNotasConLaPalabraTocadaSuTrazaSusMetrosYLaReferencia() throws Exception {
        GrabarActivity a = grabar("t1", false, null);
        assertTrue(GrabarActivity.grabandoAhora);
        assertEquals("t1", Almacen.enUso);
        // There are 12 fixes at 20 m/s, spaced 0.0002° of latitude, about 22 m apart. The 11 gaps
        // cover about 243 m, which is why metros must exceed 200.
        for (int i = 0; i < 12; i++) fija(43 + i * 0.0002, 20);
        // A right curve peaking at 100°, with SUCIO pressed at the tightest point, must yield one
        // DER note. Its grade comes from the default limits table at 100° and its mods include
        // SUCIO.
        curva(100, 0, () -> pulsar("SUCIO"));
        pulsar("Terminar");

        JSONObject p = Almacen.leer(c, "t1").getJSONArray("pasadas").getJSONObject(0);
        JSONObject nota = p.getJSONArray("notas").getJSONObject(0);
        assertEquals(1, p.getJSONArray("notas").length());
        assertEquals(Detector.gradoTabla(Ajustes.limites(c), 100), nota.getString("grado"));
        assertEquals("DER", nota.getString("lado"));
        assertTrue(nota.getJSONArray("mods").toString().contains("SUCIO"));
        // The spoken text must be what ProbarActivity.decir makes of the stored note text.
        assertEquals(ProbarActivity.decir(nota.getString("texto")), dicho());
        assertEquals(12, p.getJSONArray("traza").length());
        assertEquals(7, p.getJSONArray("traza").getJSONArray(11).length());
        assertTrue(p.getLong("metros") > 200);
        // The reference track gets one point per fix, so 12.
        assertEquals(12, Almacen.leer(c, "t1").getJSONObject("referencia").getJSONArray("p").length());
        assertFalse(GrabarActivity.grabandoAhora);
        assertNull(Almacen.enUso);
        assertTrue(a.isFinishing());
    }

    @Test
    public void arrastrarLaNotaEnEsperaLaCorrigeYQuedaAprendido() throws Exception {
        grabar("t2", false, null);
        // Speed 0 keeps the finished curve pending rather than committed, which is what lets the
        // drag below change it.
        fija(43, 0);                      // parado: la curva acabada queda en espera
        curva(100, 5, null);
        String grado = Detector.gradoTabla(Ajustes.limites(c), 100);
        // The expected grade is the next entry in Detector.ORDEN after the measured one.
        String cerrada = Detector.ORDEN[Detector.posicion(grado) + 1];
        View caja = (View) vista(GiroView.class).getParent();
        caja.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Pressing at (10,10) and releasing 50 dp lower is a downward drag on the note box; it
        // must move the note one step along ORDEN.
        caja.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10 + Ui.dp(c, 50), 0));
        assertTrue(muestra("DER " + cerrada));
        volante(0);
        pulsar("Terminar");
        assertEquals(cerrada, Almacen.leer(c, "t2").getJSONArray("pasadas").getJSONObject(0)
            .getJSONArray("notas").getJSONObject(0).getString("grado"));
        // The correction is checked twice: in the saved pass and in the learned table, which must
        // now give the new grade at 100°.
        assertEquals(cerrada, Detector.gradoTabla(Ajustes.aprendidos(c), 100));
    }

    @Test
    public void unaCurvaQueLaTablaAprendidaDaDeOtraNotaEnsenaLaAprendidaAlLado() {
        // The learned table holds seven limits in degrees. The label must show the grade from the
        // default limits first and the learned table's grade after it.
        int[] aprendida = {10, 20, 45, 110, 135, 180, 270};
        Ajustes.aprendidos(c, aprendida);
        grabar("t7", false, null);
        fija(43, 20);
        String[] vista = new String[1];
        // The label text is read inside enMedio, while the wheel is still held at the peak.
        curva(100, 0, () -> vista[0] = ((TextView) ((ViewGroup) vista(GiroView.class).getParent()).getChildAt(1))
            .getText().toString());
        assertTrue(vista[0], vista[0].startsWith("DER " + Detector.gradoTabla(Ajustes.limites(c), 100)));
        assertTrue(vista[0], vista[0].endsWith(" · aprendida " + Detector.gradoTabla(aprendida, 100)));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void enVerticalYApaisadoSeVenLosMandosElEstadoYLaBrujulaYGirarNoPierdeLaPasada() {
        // The learned table makes the label longer, so the layout is tested with the widest text.
        Ajustes.aprendidos(c, new int[]{10, 20, 45, 110, 135, 180, 270});
        grabar("t8", false, null);
        fija(43, 20);
        // una nota larga, con tres palabras y la nota aprendida, no echa los mandos de la ventana
        curva(100, 0, () -> {
            for (String p : new String[]{"FRENAR", "SE ESTRECHA", "RASANTE"}) pulsar(p);
            mandos();
            // Adding the land qualifier and applying configurationChange rotates the screen
            // mid-curve. mandos is checked in both orientations.
            RuntimeEnvironment.setQualifiers("+land");
            ac.configurationChange();
            mandos();
        });
        fija(43.0002, 20);
        entera(ReflectionHelpers.getField(ac.get(), "tEstado"));
        pulsar("Terminar");
        // After the rotation, the pass still ends with exactly one note.
        assertEquals(1, Almacen.leer(c, "t8").optJSONArray("pasadas").optJSONObject(0).optJSONArray("notas").length());

        // Reopens in gauge mode to check that the compass and the Cero button fit on screen.
        ac = Robolectric.buildActivity(GrabarActivity.class,
            new Intent(c, GrabarActivity.class).putExtra("medidor", true)).setup();
        entera(vista(BrujulaView.class));
        entera(PantallasTest.ver(ac.get(), "Cero"));
    }

    // Los botones caben enteros en la ventana, debajo de la fila de palabras, con la nota larga.
    private void mandos() {
        TextView nota = ReflectionHelpers.getField(ac.get(), "tNota");
        assertTrue(nota.getText().toString(), nota.getText().toString().contains("RASANTE · aprendida "));
        View fila = vista(HorizontalScrollView.class);
        entera(fila);
        entera(nota);
        int[] f = new int[2], xy = new int[2];
        fila.getLocationInWindow(f);
        // Each control's top must be at or below the bottom of the word row, so the long label
        // never pushes a button under the row.
        for (String b : new String[]{"Cero", "Quitar la última palabra", "Silenciar", "Terminar", "Menú"}) {
            View v = PantallasTest.ver(ac.get(), b);
            entera(v);
            v.getLocationInWindow(xy);
            assertTrue(b + " " + xy[1], xy[1] >= f[1] + fila.getHeight());
        }
    }

    // La vista cabe en la ventana y, si es un texto, se ve entero.
    private void entera(View v) {
        // Idling the main looper lets pending layout passes run before positions and sizes are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        View ventana = ac.get().getWindow().getDecorView();
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        String donde = v + " en " + xy[0] + "," + xy[1] + " " + v.getWidth() + "x" + v.getHeight();
        // A view with zero width or height fails, as does one poking past any edge of the decor
        // view.
        assertTrue(donde, v.getWidth() > 0 && xy[0] >= 0 && xy[0] + v.getWidth() <= ventana.getWidth());
        assertTrue(donde, v.getHeight() > 0 && xy[1] >= 0 && xy[1] + v.getHeight() <= ventana.getHeight());
        // A text layout taller than its view means the text is clipped vertically.
        if (v instanceof TextView) assertTrue(donde, ((TextView) v).getLayout().getHeight() <= v.getHeight());
    }

    @Test
    @Config(shadows = NombresTest.Geo.class)
    public void unTramoNuevoTomaElNombreDeSusSitiosAlAcabarSuPasada() throws Exception {
        // The tramo starts with an automatic name. The two fixes lie 0.1° of latitude apart, and
        // the NombresTest.Geo shadow supplies the place names.
        GrabarActivity a = grabar("t9", false, t -> t.put("nombre", Nombres.AUTO + " 8"));
        fija(43.10, 20);
        fija(43.20, 20);
        pulsar("Terminar");
        assertTrue(a.isFinishing());
        // The rename happens after the activity finishes and not on the test thread, so the test
        // polls the file.
        Espera.hasta(() -> Almacen.leer(c, "t9").optString("nombre").equals("TN8 Bidero – Nuarbe"));
    }

    @Test
    @Config(shadows = Altavoz.class)
    public void laAlarmaSuenaConElPreavisoDesdeElUmbralYConElAvisoPasadaLaMaxima() {
        // Alarm sound 0 is the pre-warning and sound 2 the warning.
        Ajustes.alarma(c, 0);
        Ajustes.alarmaAviso(c, 2);
        grabar("t3", false, null);
        int max = Ajustes.velMax(c, "tramot3");
        Altavoz.suena = null;
        // Speeds in km/h are divided by 3.6 to get m/s. Five km/h below the threshold, nothing
        // plays.
        fija(43, (Alarma.umbral(max) - 5) / 3.6f);
        assertNull(Altavoz.suena);
        // Un sonido que se escucha en los ajustes no corta el preaviso que llega detrás.
        Alarma.probar(1);
        fija(43, (Alarma.umbral(max) + 1) / 3.6f);
        // The pre-warning must be playing two seconds after crossing the threshold, despite the
        // test sound started just before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertArrayEquals(Alarma.ciclo(0), Altavoz.suena);
        fija(43, (max + 1) / 3.6f);
        // Above the maximum speed, the warning cycle replaces the pre-warning.
        assertArrayEquals(Alarma.ciclo(2), Altavoz.suena);
    }

    /** El altavoz del móvil: Robolectric no carga pistas de 16 bits; esta guarda la que suena, y nada al pararla. */
    @Implements(AudioTrack.class)
    public static class Altavoz extends ShadowAudioTrack {
        /**
         * Static, so it is shared across tests; the alarm test resets it to null before measuring.
         */
        static short[] suena;
        @Implementation protected int native_write_short(short[] d, int desde, int n, int formato, boolean espera) {
            // Copies only the written slice and returns n, so the caller sees every sample as
            // written.
            suena = Arrays.copyOfRange(d, desde, desde + n);
            return n;
        }
        /**
         * Clears on stop, so null means nothing is playing.
         */
        @Implementation protected void native_stop() { suena = null; }
    }

    @Test
    public void alProbarCantaLaNotaAntesDeLlegarYGuardaLaPasadaDePrueba() throws Exception {
        JSONArray ref = new JSONArray();
        // Each reference point is [lat, lon, 0, metres], with 22.108 m per 0.0002° step.
        for (int i = 0; i < 20; i++) ref.put(new JSONArray().put(43 + i * 0.0002).put(-8).put(0).put(i * 22.108));
        JSONObject cantada = new JSONObject().put("n", 1).put("notas", new JSONArray().put(new JSONObject()
            .put("n", 1).put("km", 0.3).put("lado", "IZQ").put("grado", "4").put("texto", "IZQ 4")));
        // probar=true opens the activity as a practice run over a tramo that already has one pass.
        grabar("t4", true, t -> t.put("referencia", new JSONObject().put("n", 1).put("p", ref))
            .getJSONArray("pasadas").put(cantada));
        // Point 5 sits at 110.5 m, so the km 0.3 note is 189.5 m ahead; at 20 m/s that is about
        // 9.5 s.
        fija(43 + 5 * 0.0002, 20);        // a 110 m: la nota del km 0,3 queda a menos de 10 s
        assertEquals("izquierda 4", dicho());
        curva(100, 0, null);
        pulsar("Terminar");
        JSONObject t = Almacen.leer(c, "t4");
        // The practice run is stored as a second pass flagged prueba, and the reference stays at n
        // 1.
        assertEquals(2, t.getJSONArray("pasadas").length());
        assertTrue(t.getJSONArray("pasadas").getJSONObject(1).getBoolean("prueba"));
        assertEquals(1, t.getJSONArray("pasadas").getJSONObject(1).getJSONArray("notas").length());
        assertEquals(1, t.getJSONObject("referencia").getInt("n"));
    }

    @Test
    public void laPruebaDeVozDiceLoQueAnotariaYAprendeLaPalabraQueNoEntiende() throws Exception {
        ConcurrentLinkedQueue<String> dichos = new ConcurrentLinkedQueue<>();
        // The fake microphone sleeps 10 ms per read. It then returns the next queued phrase plus a
        // newline as UTF-8, or n zero bytes when the queue is empty.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] b, int o, int n, boolean bloquea) {
                dormir(10);
                String d = dichos.poll();
                byte[] t = d == null ? new byte[n] : (d + "\n").getBytes(StandardCharsets.UTF_8);
                System.arraycopy(t, 0, b, o, t.length);
                return t.length;
            }
        });
        ac = Robolectric.buildActivity(GrabarActivity.class,
            new Intent(c, GrabarActivity.class).putExtra("pruebaVoz", true)).setup();
        // "nota sucio" is understood as SUCIO. "nota sucia" is not understood until SUCIO is
        // tapped, which stores SUCIA as a voice alias for SUCIO; the same phrase is then
        // understood.
        dichos.add("nota sucio");
        Espera.hasta(() -> muestra("Se anotaría: SUCIO"));
        dichos.add("nota sucia");
        Espera.hasta(() -> muestra("No se entiende: toca la palabra buena"));
        pulsar("SUCIO");
        assertEquals("SUCIO", Ajustes.aliasVoz(c).get("SUCIA"));
        dichos.add("nota sucia");
        Espera.hasta(() -> muestra("Se anotaría: SUCIO"));
    }

    @Test
    public void laTabletRecibeElTramoYLaNotaYSuApunteLlegaALaNota() throws Exception {
        Tableta tablet = new Tableta(Enlace.PUERTO);
        try {
            // Clearing appCtx makes conectar set up the link afresh, as on a first app start.
            ReflectionHelpers.setStaticField(Enlace.class, "appCtx", null);
            Enlace.pausado = false;
            Enlace.conectar(c);           // como al abrir la app: el enlace queda a la escucha
            grabar("t5", false, null);
            WifiP2pInfo info = new WifiP2pInfo();
            info.groupFormed = true;
            // The group owner is the loopback address, so the phone connects to the local Tableta.
            info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
            shadowOf((WifiP2pManager) c.getSystemService(Context.WIFI_P2P_SERVICE)).setConnectionInfo(
                ReflectionHelpers.getStaticField(Enlace.class, "ch"), info);
            // The connection-changed broadcast is what makes Enlace read the faked Wi-Fi P2P info.
            c.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
            fija(43, 20);
            curva(100, 0, null);
            Espera.hasta(() -> tablet.recibidas.stream().anyMatch(l -> l.contains("\"t\":\"nota\"") && l.contains("\"t5\"")));
            assertTrue(tablet.recibidas.stream().anyMatch(l -> l.contains("\"t\":\"tramo\"") && l.contains("\"t5\"")));
            // The annotation addresses pass 1, note 1 of t5 and must end up stored on that note.
            tablet.enviar("{\"t\":\"apunte\",\"tramo_id\":\"t5\",\"pasada\":1,\"n\":1,\"apunte\":\"ojo grava\"}");
            Espera.hasta(() -> Almacen.leer(c, "t5").optJSONArray("pasadas").optJSONObject(0)
                .optJSONArray("notas").optJSONObject(0).optString("apunte").equals("ojo grava"));
        } finally {
            // Closing in finally frees the port even when an assertion fails.
            tablet.cerrar();
        }
    }

    // ── Ayudas ──

    interface Preparar { void en(JSONObject tramo) throws Exception; }

    // Guarda un tramo y abre su grabación (con la voz del TextToSpeech ya lista).
    private GrabarActivity grabar(String id, boolean probar, Preparar p) {
        try {
            // The tramo is built in memory, handed to p for edits, then saved; checked exceptions
            // become unchecked so callers stay simple.
            JSONObject t = Almacen.nuevo(id, "TC " + id, "", 0, 0, 5);
            if (p != null) p.en(t);
            Almacen.guardar(c, t);
        } catch (Exception e) { throw new RuntimeException(e); }
        ac = Robolectric.buildActivity(GrabarActivity.class, new Intent(c, GrabarActivity.class)
            .putExtra("id", id).putExtra("probar", probar)).setup();
        // Reporting SUCCESS to the TTS init listener is what enables speech; it must follow setup,
        // which creates the instance.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return ac.get();
    }

    private SensorManager sensores() { return (SensorManager) c.getSystemService(Context.SENSOR_SERVICE); }

    // El móvil girado g grados en el soporte del volante, y 20 ms de reloj.
    private void volante(double g) {
        double r = Math.toRadians(g);
        // The gravity vector is tilted by g. For example, at -30° x = 4.9 and y ≈ 8.49.
        shadowOf(sensores()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravedad)
            .setValues(new float[]{(float) (-9.8 * Math.sin(r)), (float) (9.8 * Math.cos(r)), 0})
            .setTimestamp(System.nanoTime()).build());
        dormir(20);
    }

    // Una curva a la derecha hasta «pico» grados y vuelta a «fin»; «enMedio» corre en lo más cerrado.
    private void curva(double pico, double fin, Runnable enMedio) {
        // Six ramp samples (0, 20, …, 100), ten held at the peak and 25 at fin make 41 samples of
        // 20 ms each, about 0.8 s of real time.
        for (int i = 0; i <= 5; i++) volante(pico * i / 5);
        for (int i = 0; i < 10; i++) volante(pico);
        if (enMedio != null) enMedio.run();
        for (int i = 0; i < 25; i++) volante(fin);
    }

    // Una fija del GPS (precisa, rumbo norte) en esta latitud y a esta velocidad (m/s).
    private void fija(double lat, float vel) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // Accuracy of 5 m and bearing 0 make the fix precise and northbound; the longitude is
        // fixed at -8.
        l.setLatitude(lat); l.setLongitude(-8); l.setAccuracy(5); l.setSpeed(vel); l.setBearing(0);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // Idling delivers the simulated fix to the activity before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // El Detector mide con el reloj de verdad.
    private static void dormir(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    private String dicho() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    private <T extends View> T vista(Class<T> tipo) { return tipo.cast(buscar(ac.get().getWindow().getDecorView(), tipo)); }

    private static View buscar(View v, Class<?> tipo) {
        // Depth-first search in child order that returns the first match, or the view itself if it
        // already matches; null when nothing matches.
        for (int i = 0; !tipo.isInstance(v) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View h = buscar(((ViewGroup) v).getChildAt(i), tipo);
            if (h != null) return h;
        }
        return tipo.isInstance(v) ? v : null;
    }

    private boolean muestra(String texto) { return PantallasTest.ver(ac.get(), texto) != null; }

    private void pulsar(String nombre) { PantallasTest.tocar(ac.get().getWindow().getDecorView(), nombre); }
}
