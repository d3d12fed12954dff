/*
 * Runs a test drive of a stage's pace notes from GPS fixes. onLocationChanged first asks
 * irALaSalida whether the car is at the start, already on the stage, or far from it. When far, it
 * turns on navegando, requests a Ruta and walks through its steps with voice prompts until the car
 * is within RADIO_SALIDA of the first trace point, then hands over to GrabarActivity. When on the
 * stage, each fix is projected onto the Regla to show and speak the next note early enough.
 * Meanwhile Volante samples feed a Detector whose notes go into a separate test pass. Notes that
 * differ from the stored ones are offered as changes, and the pass is saved once when the activity
 * finishes.
 */
package com.drasator.cmanota;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Probar las notas de un tramo en coche.
 *
 * Si se está lejos del tramo, guía hasta su salida; ya en el tramo, canta las notas
 * con la antelación elegida y, con el volante, propone cambios o curvas nuevas que
 * se pueden aceptar o mantener.
 */
public class ProbarActivity extends Activity implements LocationListener {
    /**
     * Metres from the first trace point below which irALaSalida counts the car as at the start. It
     * is larger than RADIO_SALIDA (40), so a fix 45 m away switches to reading when the decision
     * is made, while navegar would keep navigating until 40 m.
     */
    static final int LEJOS_SALIDA = 50;

    /**
     * The stage JSON loaded by id. aceptar edits notes reachable from it and saves it, and
     * guardarPrueba appends the test pass to its "pasadas" array.
     */
    private JSONObject tramo;
    private Regla regla;
    /**
     * Notes of the last sung pass, searched in order by "km" in onLocationChanged, which stops at
     * the first note ahead. aceptar rewrites this same array, so accepted changes take effect on
     * the next fix.
     */
    private JSONArray notas;

    // A menos de esto de un punto del trazado se está en el tramo o en su salida.
    private static final double RADIO_SALIDA = 40;
    private MapaView mapa;
    private GiroView giro;
    private TextView tNum, tDist, tSig, tLuego, tPrinc, tEstado, tLim;


    // Camino a la salida del tramo.
    private android.speech.tts.TextToSpeech tts;
    private boolean ttsListo;
    /**
     * Keys such as "3a" and "3b" mark whether navigation step 3 has had its far and near
     * announcement. The set is cleared on every new route so a recalculated route announces again.
     */
    private final Set<String> dichos = new HashSet<>();
    private Ruta ruta;
    /**
     * Index into ruta.pasos of the step now shown; it only moves forward, one step per fix at
     * most.
     */
    private int paso;
    /**
     * Consecutive fixes more than 70 m from the route; reset by any fix back on it.
     */
    private int fueraSeguidas;
    private double salLat, salLon;
    /**
     * Time of the last route request. Set when the request is sent, so the 15 s gap counts from
     * the request and not from the reply.
     */
    private long ultimaPeticion;
    private Location ultimaPos;
    /**
     * The loading chip on screen, or null. Delayed removals compare against it so they never
     * remove a newer chip.
     */
    private Cargando buscando;
    private LinearLayout cajaArriba;
    private LinearLayout cajaAbajo;
    private LinearLayout filaLuego;   // "Luego:" bajo el panel de arriba
    private LinearLayout zoom;        // botonera +/− del mapa

    private long tFixP;           // cuando se tomo la ultima fija del GPS

    private boolean navegando;        // camino a la salida: mandan las instrucciones de la ruta

    // Detección con el volante durante la prueba.
    private Detector det;
    private Volante volante;
    private long tVivo;           // último repaso de la nota que se está viendo
    private ToneGenerator pitido; // el bip de cuando se propone un cambio
    private LinearLayout cajaCambio; // la propuesta de cambio a la vista
    private String claveVivo;     // clave de la nota propuesta mientras se lee
    /**
     * The test pass being recorded. notasPrueba and trazaPrueba are its own "notas" and "traza"
     * arrays, so appending to them fills the pass directly.
     */
    private JSONObject pasadaPrueba;
    private JSONArray notasPrueba, trazaPrueba;

    private long tGiroMapa;       // último giro del mapa: como mucho uno cada 33 ms
    /**
     * guardada is true once the test pass is saved, or once aLectura decides it must not be saved.
     * enLectura stops the hand-over from running twice.
     */
    private boolean llegadaPendiente, guardada, enLectura;
    private boolean enPantalla;   // entre onResume y onPause

    /**
     * Metres along the Regla at the last on-stage fix. It stays NaN until the first such fix, and
     * that gates both detection in giroP and the closing call in guardarPrueba.
     */
    private double metrosP = Double.NaN, latP, lonP;
    /**
     * A precision of -1 means no fix yet, and pintarAntelacion then shows the waiting text.
     * rumboMapa stays NaN until a fix arrives with bearing while moving.
     */
    private float velP, precision = -1, rumboMapa = Float.NaN;
    private boolean miradaSalida; // ya se miró dónde queda la salida
    /**
     * Index of the last note already spoken, starting at -1 so note 0 qualifies. It only grows, so
     * each note is sung once per run.
     */
    private int leida = -1;
    private int antelacion = 10;  // segundos de antelacion, de 3 a 10 (tocar el recuadro)
    /**
     * The link word set by unirP when a curve starts (empty, "CON" or "PARA"). The next leida call
     * consumes it.
     */
    private String enlaceP = "";

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Obligatoria.iniciar(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A missing or unreadable stage closes the screen at once, before any view or GPS work.
        tramo = Almacen.leer(this, getIntent().getStringExtra("id"));
        if (tramo == null) { finish(); return; }
        JSONObject ultimaPasada = Almacen.pasadaCantada(tramo);
        // Without a sung pass there is nothing to compare or sing, and the status line below says
        // so.
        notas = ultimaPasada == null ? new JSONArray() : ultimaPasada.optJSONArray("notas");
        // Uses the same preference file and key that the bottom panel's tap handler writes. Any
        // value other than 3–10 is read as stored until the first tap cycles it.
        antelacion = getSharedPreferences("cmanota_ajustes", MODE_PRIVATE)
            .getInt("antelacion10", 10);
        // La regla del tramo; si falta y hay una pasada cantada, se levanta sobre su traza.
        regla = Regla.de(tramo);
        // The fallback Regla is built from the sung pass's own trace. A failure leaves regla null,
        // and onLocationChanged then stops after moving the car on the map.
        if (regla == null && ultimaPasada != null) try {
            JSONObject r = Regla.crear(ultimaPasada.optJSONArray("traza"));
            if (r != null) regla = Regla.de(new JSONObject().put("referencia", r));
        } catch (Exception ignorar) { }
        // Until the engine reports SUCCESS, ttsListo stays false and every speak call below is
        // skipped. Prompts from that period are lost, not queued.
        tts = new android.speech.tts.TextToSpeech(this, s -> {
            if (s == android.speech.tts.TextToSpeech.SUCCESS) {
                tts.setLanguage(new Locale("es", "ES"));
                ttsListo = true;
            }
        });
        // Views must exist before gps() or the status texts below. Location callbacks arrive on
        // the main looper and write to them straight away.
        construir();
        prepararGrabacion();

        if (regla == null || notas.length() == 0)
            tEstado.setText("Este tramo no tiene trazado o notas para probar");
        // The request code is not checked in onRequestPermissionsResult. Any grant of the first
        // permission starts the GPS.
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 5);
        else
            gps();
    }

    private void pintarAntelacion() {
        // During navigation tEstado holds the distance and arrival time written by navegar, so
        // this line must not overwrite it.
        if (navegando) return;
        tEstado.setText("Probando · antelación " + antelacion + " s"
            + (precision >= 0 ? " · GPS ± " + Math.round(precision) + " m" : " · esperando al GPS"));
    }

    private static Drawable liso(int color) { return new ColorDrawable(color); }

    private static GradientDrawable circulo(int color) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL); g.setColor(color);
        return g;
    }

    private void construir() {
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // Children stack in the order added. The map goes first so every panel, dial and button
        // below is drawn over it.
        FrameLayout ra = new FrameLayout(this);
        ra.setBackgroundColor(0xFF1D2430);
        // El mapa con el trazado y las notas del tramo.
        mapa = new MapaView(this);
        // Starts with the stage trace and its notes. alLlegarRuta later replaces both with the
        // route geometry.
        mapa.poner(MapaView.trazado(tramo), notas);
        ra.addView(mapa, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        int m = Ui.dp(this, 12);

        // Lo de arriba: el giro, el número de la nota, los metros y la nota siguiente.
        cajaArriba = new LinearLayout(this);
        cajaArriba.setOrientation(LinearLayout.VERTICAL);
        cajaArriba.setElevation(Ui.dp(this, 6));

        LinearLayout fila = new LinearLayout(this);
        fila.setGravity(Gravity.CENTER_VERTICAL);
        fila.setPadding(Ui.dp(this, 14), Ui.dp(this, 10),
            Ui.dp(this, 14), Ui.dp(this, 10));
        giro = new GiroView(this);
        fila.addView(giro, new LinearLayout.LayoutParams(Ui.dp(this, 52), Ui.dp(this, 52)));
        tNum = Ui.texto(this, "", 46, 0xFFF32D21, true);
        tNum.setIncludeFontPadding(false);
        LinearLayout.LayoutParams Pn = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        Pn.leftMargin = Ui.dp(this, 12);
        fila.addView(tNum, Pn);

        LinearLayout textos = new LinearLayout(this);
        textos.setOrientation(LinearLayout.VERTICAL);
        tDist = Ui.texto(this, "—", 30, 0xFFFFFFFF, true);
        tDist.setIncludeFontPadding(false);
        textos.addView(tDist);
        tSig = Ui.texto(this, "Esperando al GPS…", 17, 0xFFFFFFFF, true);
        tSig.setMaxLines(2);
        textos.addView(tSig);
        LinearLayout.LayoutParams Pt = new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        Pt.leftMargin = Ui.dp(this, 14);
        fila.addView(textos, Pt);
        cajaArriba.addView(fila);

        // El "Luego:" como franja propia bajo el panel.
        filaLuego = new LinearLayout(this);
        filaLuego.setPadding(Ui.dp(this, 14), Ui.dp(this, 6),
            Ui.dp(this, 14), Ui.dp(this, 6));
        tLuego = Ui.texto(this, "", 14, 0xFFFFFFFF, true);
        tLuego.setSingleLine(true);
        tLuego.setEllipsize(TextUtils.TruncateAt.END);
        filaLuego.addView(tLuego);
        cajaArriba.addView(filaLuego);

        ra.addView(cajaArriba, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP | Gravity.START));

        // Lo de abajo: el estado y el botón de salir.
        cajaAbajo = new LinearLayout(this);
        cajaAbajo.setGravity(Gravity.CENTER_VERTICAL);
        cajaAbajo.setBackground(liso(0xFF202124));
        cajaAbajo.setElevation(Ui.dp(this, 6));
        cajaAbajo.setPadding(Ui.dp(this, 14), Ui.dp(this, 10),
            Ui.dp(this, 10), Ui.dp(this, 10));
        LinearLayout txtAbajo = new LinearLayout(this);
        txtAbajo.setOrientation(LinearLayout.VERTICAL);
        tPrinc = Ui.texto(this, "", 24, 0xFFF5C518, true);
        txtAbajo.addView(tPrinc);
        tEstado = Ui.texto(this, "Esperando al GPS…", 13, 0xFFBDC1C6, false);
        tEstado.setSingleLine(true);
        tEstado.setEllipsize(TextUtils.TruncateAt.END);
        txtAbajo.addView(tEstado);
        cajaAbajo.addView(txtAbajo, new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView salir = Ui.texto(this, "✕", 22, 0xFFFFFFFF, true);
        salir.setGravity(Gravity.CENTER);
        salir.setBackground(circulo(0xFF3C4043));
        salir.setContentDescription("Salir");
        salir.setOnClickListener(v -> finish());
        cajaAbajo.addView(salir, new LinearLayout.LayoutParams(
            Ui.dp(this, 44), Ui.dp(this, 44)));
        // Tocar el recuadro sube la antelacion en un segundo; pasados 10 s vuelve a 3.
        cajaAbajo.setOnClickListener(v -> {
            if (navegando) return;
            antelacion = antelacion >= 10 ? 3 : antelacion + 1;
            getSharedPreferences("cmanota_ajustes", MODE_PRIVATE)
                .edit().putInt("antelacion10", antelacion).apply();
            pintarAntelacion();
            android.widget.Toast.makeText(this,
                "Antelación: " + antelacion + " s", android.widget.Toast.LENGTH_SHORT).show();
        });
        ra.addView(cajaAbajo, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM | Gravity.START));

        // Velocidad y límite, abajo a la izquierda.
        tVel = Ui.texto(this, "0", 22, 0xFFFFFFFF, true);
        tVel.setGravity(Gravity.CENTER);
        tVel.setLineSpacing(0, 0.85f);
        tVel.setBackground(circulo(0xFF202124));
        tVel.setElevation(Ui.dp(this, 6));
        ra.addView(tVel, new FrameLayout.LayoutParams(Ui.dp(this, 62),
            Ui.dp(this, 62), Gravity.BOTTOM | Gravity.START));
        // The limit comes from Ajustes.velMax under GrabarActivity.claveVel(tramo). pintarVel
        // reads the same key to colour the speed red when above it.
        tLim = Ui.texto(this, String.valueOf(Ajustes.velMax(this,
            GrabarActivity.claveVel(tramo))), 17, 0xFF000000, true);
        tLim.setGravity(Gravity.CENTER);
        GradientDrawable borde = circulo(0xFFFFFFFF);
        borde.setStroke(Ui.dp(this, 5), 0xFFE53935);
        tLim.setBackground(borde);
        ra.addView(tLim, new FrameLayout.LayoutParams(Ui.dp(this, 50),
            Ui.dp(this, 50), Gravity.BOTTOM | Gravity.START));

        // La brújula, arriba a la derecha.
        TextView norte = Ui.texto(this, "N", 13, 0xFFF32D21, true);
        norte.setGravity(Gravity.CENTER);
        norte.setBackground(circulo(0xFF202124));
        FrameLayout.LayoutParams Pno = new FrameLayout.LayoutParams(
            Ui.dp(this, 46), Ui.dp(this, 46),
            Gravity.TOP | Gravity.END);
        Pno.setMargins(0, m, m, 0);
        ra.addView(norte, Pno);

        // Zoom del mapa, abajo a la derecha.
        LinearLayout bZoom = new LinearLayout(this);
        bZoom.setOrientation(LinearLayout.VERTICAL);
        // The factors 1.6 and 0.625 are reciprocals (1.6 × 0.625 = 1), so pressing + and then −
        // brings the map back to the same scale.
        for (boolean mas : new boolean[]{true, false}) {
            TextView zb = Ui.texto(this, mas ? "+" : "−", 24, 0xFFFFFFFF, true);
            zb.setGravity(Gravity.CENTER); zb.setBackground(circulo(0xFF202124));
            zb.setElevation(Ui.dp(this, 6));
            zb.setContentDescription(mas ? "Ampliar mapa" : "Reducir mapa");
            zb.setOnClickListener(v -> mapa.ampliar(mas ? 1.6f : 0.625f));
            LinearLayout.LayoutParams P = new LinearLayout.LayoutParams(
                Ui.dp(this, 46), Ui.dp(this, 46));
            if (!mas) P.topMargin = Ui.dp(this, 8);
            bZoom.addView(zb, P);
        }
        zoom = bZoom;
        ra.addView(zoom, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));

        setContentView(ra);
        // colocar casts the layout params that addView attached, so it must run after every view
        // is added. disposicion then paints the testing colours, because navegando is still false.
        colocar();
        disposicion(navegando);
    }

    private TextView tVel;

    // En apaisado los paneles van en una columna lateral; en vertical, a todo lo ancho.
    private void colocar() {
        boolean apaisado = getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_LANDSCAPE;
        int m = Ui.dp(this, 12);
        int ancho = apaisado ? Ui.dp(this, 340)
            : FrameLayout.LayoutParams.MATCH_PARENT;
        FrameLayout.LayoutParams Pa = (FrameLayout.LayoutParams) cajaArriba.getLayoutParams();
        Pa.width = ancho;
        Pa.setMargins(m, m, apaisado ? 0 : Ui.dp(this, 70), 0);
        cajaArriba.setLayoutParams(Pa);
        FrameLayout.LayoutParams Pj = (FrameLayout.LayoutParams) cajaAbajo.getLayoutParams();
        Pj.width = apaisado ? ancho : FrameLayout.LayoutParams.MATCH_PARENT;
        Pj.setMargins(m, 0, apaisado ? 0 : Ui.dp(this, 70), m);
        cajaAbajo.setLayoutParams(Pj);
        int hp = Ui.dp(this, 66);
        FrameLayout.LayoutParams Pvl = (FrameLayout.LayoutParams) tVel.getLayoutParams();
        FrameLayout.LayoutParams Pll = (FrameLayout.LayoutParams) tLim.getLayoutParams();
        // Apaisado van a la derecha del panel.
        if (apaisado) {
            Pvl.setMargins(Ui.dp(this, 352) + m, 0, 0,
                Ui.dp(this, 2) + m);
            Pll.setMargins(Ui.dp(this, 422) + m, 0, 0,
                Ui.dp(this, 8) + m);
        } else {
            // Encima de la barra de abajo.
            Pvl.setMargins(m, 0, 0, m + hp + Ui.dp(this, 10));
            Pll.setMargins(Ui.dp(this, 70) + m, 0, 0, m + hp + Ui.dp(this, 16));
        }
        tVel.setLayoutParams(Pvl);
        tLim.setLayoutParams(Pll);
        FrameLayout.LayoutParams Pz = (FrameLayout.LayoutParams) zoom.getLayoutParams();
        Pz.setMargins(0, 0, m, m);
        zoom.setLayoutParams(Pz);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Only repositions the existing views. Content and run state are not rebuilt here.
        colocar();
    }

    @Override
    public void onRequestPermissionsResult(int codigo, String[] perms, int[] res) {
        if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) gps();
    }

    private void posicionRapida() {
        // Picks the newest last-known location among enabled providers that is under 10 minutes
        // old (600 000 ms). It is used for an early start-or-navigate decision before the first
        // live fix.
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Location mejor = null;
            for (String p : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && System.currentTimeMillis() - l.getTime() < 10 * 60 * 1000
                        && (mejor == null || l.getTime() > mejor.getTime())) mejor = l;
            }
            if (mejor != null) { irALaSalida(mejor); return; }
            // Todavía sin posición: se avisa durante un minuto como mucho.
            if (miradaSalida) return;
            Cargando chip = buscando = Cargando.poner(this, "Buscando la ruta…");
            // After 60 s the chip is removed only if it is still the one shown. A chip already
            // replaced or removed by a route reply is left alone.
            tEstado.postDelayed(() -> {
                if (buscando == chip) { Cargando.quitar(chip); buscando = null;
                    tEstado.setText("Esperando al GPS…"); }
            }, 60000);
        } catch (Exception ignorar) { }
    }

    private void gps() {
        posicionRapida();
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // A minimum time and distance of 0 deliver every GPS fix. The main looper lets the
            // callbacks update views directly.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
        } catch (Exception e) {
            tEstado.setText("Sin GPS");
        }
    }

    // Texto de la nota para leerlo a voz: sin abreviaturas ni separadores.
    static String decir(String nota) {
        // For example, "IZQ 4 · DER 3" becomes "izquierda 4, derecha 3". The expansions run before
        // lower-casing, since the abbreviations are matched in upper case.
        return nota.replace("IZQ", "izquierda").replace("DER", "derecha")
            .replace("HORQ", "horquilla").replace(" · ", ", ").toLowerCase(Locale.ROOT);
    }

    // Entre petición y petición de ruta pasan al menos 15 s.
    private static final long ESPERA_RUTA_MS = 15000;
    /**
     * Once true, irALaSalida returns immediately, so later fixes never reopen the
     * start-or-navigate decision.
     */
    private boolean decisionFirme;          // ya se decidió con una posición digna de fiar

    private boolean bloqueada;            // pantalla ya fijada en apaisado

    // Fijar la pantalla en apaisado y, si se logra, también el volante.
    private void fijarPantalla() {
        // Retries on every call until Pantalla.fijarApaisada succeeds once. Only then is the wheel
        // told to fix its reference.
        if (!bloqueada && Pantalla.fijarApaisada(this)) {
            bloqueada = true;
            if (volante != null) volante.fijar();
        }
    }

    // Decide con la posición si se empieza a leer (en la salida o en el tramo) o si
    // hay que ir hasta la salida. Una posición poco precisa o vieja no deja la
    // decisión tomada: se vuelve a mirar con la siguiente.
    private void irALaSalida(Location gps) {
        // Fixes worse than 500 m are ignored. A firm fix needs accuracy of 100 m or better and
        // must be under 30 s old. A 300 m fix can still start navigation, but the start-reached
        // case below only acts on firm fixes.
        if (decisionFirme || gps.getAccuracy() > 500) return;
        boolean firme = gps.getAccuracy() <= 100 && Math.abs(System.currentTimeMillis() - gps.getTime()) < 30000;
        // While navigating the choice is not reconsidered; a firm fix only locks it. Arrival is
        // then handled by navegar through llegar.
        if (navegando) { if (firme) decisionFirme = true; return; }
        miradaSalida = true;
        JSONArray traza = MapaView.trazado(tramo);
        // The first trace point counts as the start, each point being an array starting with
        // latitude and longitude. Without it nothing is decided, and the next fix tries again.
        JSONArray pS = traza != null && traza.length() != 0 ? traza.optJSONArray(0) : null;
        if (pS == null) return;
        salLat = pS.optDouble(0); salLon = pS.optDouble(1);
        if (firme) decisionFirme = true;
        // Near the start but with a weak fix, decisionFirme stays false and nothing happens. A
        // later firm fix will start reading.
        if (aSalida(gps) < LEJOS_SALIDA) { if (firme) aLectura(); return; }
        // Ya dentro del trazado se empieza a leer directamente.
        if (enElTramo(gps, traza)) { decisionFirme = true; aLectura(); return; }
        navegando = true;
        disposicion(true);
        tDist.setText("—");
        tSig.setText("Buscando la ruta…");
        tLuego.setText("Camino a la salida del tramo");
        // En un tramo de rally se pregunta si la ruta debe evitar el tramo.
        if (tramo.optInt("rally_id") > 0) {
            if (buscando != null) { Cargando.quitar(buscando); buscando = null; }
            preguntandoRuta = true;
            new android.app.AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Ir a la salida del tramo")
                .setMessage("¿Hay que evitar el tramo? En los entrenamientos no se puede circular por él.")
                .setCancelable(false)
                .setNegativeButton("No, la más rápida", (d, w) -> {
                    preguntandoRuta = false;
                    evitarTramo = false;
                    pedirRuta(ultimaPos != null ? ultimaPos : gps);
                })
                .setPositiveButton("Evitar el tramo", (d, w) -> {
                    preguntandoRuta = false;
                    evitarTramo = true;
                    pedirRuta(ultimaPos != null ? ultimaPos : gps);
                })
                .show();
            return;
        }
        pedirRuta(gps);
    }

    // La ruta a la salida tiene que evitar el tramo.
    private boolean evitarTramo;
    // Mientras se pregunta por la ruta, no se pide otra.
    private boolean preguntandoRuta;

    // ¿Está el lugar cerca de algún punto del trazado (uno de cada dos)?
    private static boolean enElTramo(Location lugar, JSONArray traza) {
        // Tests every second trace point (indices 0, 2, 4 …) against the 40 m radius, so the check
        // costs half the points.
        float[] d = new float[1];
        for (int s = 0; traza != null && s < traza.length(); s += 2) {
            JSONArray nodo = traza.optJSONArray(s);
            if (nodo == null) continue;
            Location.distanceBetween(lugar.getLatitude(), lugar.getLongitude(),
                nodo.optDouble(0), nodo.optDouble(1), d);
            if (d[0] <= RADIO_SALIDA) return true;
        }
        return false;
    }

    private float aSalida(Location p) {
        float[] d = new float[1];
        Location.distanceBetween(p.getLatitude(), p.getLongitude(), salLat, salLon, d);
        return d[0];
    }

    private static String distancia(double m) {
        // Below 1 km the value is rounded to tens of metres: 347 becomes "350 m" and 344 becomes
        // "340 m". From 1000 m it is formatted in km by Almacen.km.
        return m >= 1000 ? Almacen.km(m / 1000.0) + " km" : (Math.round(m / 10.0) * 10) + " m";
    }

    // Los colores de los paneles según se vaya a la salida o se esté probando.
    private void disposicion(boolean enSalida) {
        if (enSalida) {
            cajaArriba.setBackground(liso(0xFF0E6B3A));
            filaLuego.setBackground(liso(0xFF0A5530));
            tNum.setVisibility(View.GONE); tLim.setVisibility(View.GONE);
            tPrinc.setTextColor(0xFF34A853);
        } else {
            // Fondo con una franja de color de 5 dp.
            LayerDrawable L = new LayerDrawable(new Drawable[]{liso(0xF22A1312), liso(0xFFF32D21)});
            L.setLayerWidth(1, Ui.dp(this, 5));
            cajaArriba.setBackground(L);
            filaLuego.setBackground(liso(0xF21E0D0C));
            tNum.setVisibility(View.VISIBLE); tLim.setVisibility(View.VISIBLE);
            tPrinc.setTextColor(0xFFF5C518);
            pintarAntelacion();
        }
    }
    // Dice el texto cortando lo que se estuviera diciendo.
    private void decirAlto(String texto) {
        // QUEUE_FLUSH cuts any sentence in progress. The utterance id is built from the text's
        // hash.
        if (ttsListo) tts.speak(texto, android.speech.tts.TextToSpeech.QUEUE_FLUSH,
            null, "n" + texto.hashCode());
    }

    private void pedirRuta(Location gps) {
        ultimaPeticion = System.currentTimeMillis();
        // An existing chip is reused, so a retry never stacks a second one.
        if (buscando == null) buscando = Cargando.poner(this, evitarTramo
            ? "Buscando la ruta más rápida sin pasar por el tramo…"
            : "Buscando la ruta más rápida a la salida…");
        if (evitarTramo) {
            // Asks for several alternatives and measures how much of each runs over the stage.
            // Trace points are sampled every third one (indices 0, 3, 6 …).
            Ruta.pedirVarias(gps.getLatitude(), gps.getLongitude(), salLat, salLon,
                todas -> {
                    // Puntos del trazado (uno de cada tres) para ver cuánto lo pisa cada ruta.
                    List<double[]> puntosTramo = new ArrayList<>();
                    JSONArray tj = MapaView.trazado(tramo);
                    for (int s = 0; tj != null && s < tj.length(); s += 3)
                        puntosTramo.add(new double[]{tj.optJSONArray(s).optDouble(0), tj.optJSONArray(s).optDouble(1)});
                    // Entre las que pisan menos de 100 m, la más rápida; si no hay ninguna,
                    // la que menos lo pisa.
                    Ruta elegida = null;
                    double pisadaElegida = Double.MAX_VALUE;
                    for (Ruta t : todas) {
                        double pisada = t.pisa(puntosTramo, salLat, salLon);
                        // Example: A runs 300 m on the stage in 600 s, B runs 50 m in 900 s, C
                        // runs 20 m in 800 s. A is taken first, because nothing is chosen yet. B
                        // replaces it, being under 100 m while the pick is not. C replaces B,
                        // being under 100 m and faster. When every route runs 100 m or more, the
                        // one with the least overlap wins, and a toast and a voice warning follow.
                        boolean mejor = pisada < 100
                            ? elegida == null || pisadaElegida >= 100 || t.segundos < elegida.segundos
                            : pisadaElegida >= 100 && pisada < pisadaElegida;
                        if (mejor) { elegida = t; pisadaElegida = pisada; }
                    }
                    if (elegida != null && pisadaElegida >= 100) {
                        android.widget.Toast.makeText(this,
                            "Ninguna ruta evita del todo el tramo: va la que menos lo pisa (" + distancia(pisadaElegida) + ")",
                            android.widget.Toast.LENGTH_LONG).show();
                        decirAlto("Atención: la ruta pasa " + distancia(pisadaElegida) + " por el tramo.");
                    }
                    // elegida is null when no alternative came back, and alLlegarRuta treats that
                    // as no route.
                    alLlegarRuta(gps, elegida);
                });
        } else {
            Ruta.pedir(gps.getLatitude(), gps.getLongitude(), salLat, salLon, t -> alLlegarRuta(gps, t));
        }
    }

    private void alLlegarRuta(Location gps, Ruta t) {
        // The chip is removed whatever the reply. A reply that arrives after navigation ended, for
        // example once reading started, changes nothing else.
        if (buscando != null) { Cargando.quitar(buscando); buscando = null; }
        if (!navegando) return;
        if (t == null) {
            // Sin ruta: la distancia en línea recta, y se vuelve a pedir más tarde.
            tDist.setText(distancia(aSalida(gps)));
            tSig.setText("Sin conexión para la ruta");
            tLuego.setText("Se vuelve a intentar enseguida · ve hacia la salida del tramo");
            return;
        }
        ruta = t;
        // Starts at index 1 when there are several steps, so step 0 is never shown as the target.
        paso = ruta.pasos.size() > 1 ? 1 : 0;
        fueraSeguidas = 0;
        dichos.clear();
        // Mientras se va a la salida el mapa enseña la ruta en lugar del trazado.
        mapa.poner(t.paraMapa(), new JSONArray());
        mapa.modoRuta(true);
        fijarPantalla();
        // QUEUE_ADD lets this introduction follow whatever is being said instead of cutting it.
        if (ttsListo) tts.speak("Vamos a la salida del tramo, a " + distancia(t.metros)
            + ". " + t.pasos.get(paso).texto(), android.speech.tts.TextToSpeech.QUEUE_ADD, null,
            "ruta");
        // Navigates from the newest fix, since the car may have moved while the route was being
        // fetched.
        navegar(ultimaPos != null ? ultimaPos : gps);
    }

    private void navegar(Location p) {
        rumboMapa(p);
        mapa.coche(p.getLatitude(), p.getLongitude(), p.hasBearing() ? p.getBearing() : 0);
        float falta = aSalida(p);
        // Arrival is checked before anything else, so it works with or without a route.
        if (falta < RADIO_SALIDA) { llegar(); return; }
        // Sin ruta: la distancia a la salida en línea recta, y cada 15 s se vuelve a
        // pedir la ruta.
        if (ruta == null) {
            tDist.setText(distancia(falta));
            tPrinc.setText("");
            tEstado.setText("Salida del tramo a " + distancia(falta));
            if (buscando == null && !preguntandoRuta && System.currentTimeMillis() - ultimaPeticion > ESPERA_RUTA_MS)
                pedirRuta(p);
            return;
        }

        mapa.seguir(p.getLatitude(), p.getLongitude());
        Ruta.Paso cerca = ruta.pasos.get(paso);
        float[] des = new float[1];
        Location.distanceBetween(p.getLatitude(), p.getLongitude(), cerca.lat, cerca.lon, des);
        // A menos de 25 m del paso se pasa al siguiente.
        if (des[0] < 25 && paso < ruta.pasos.size() - 1) {
            paso++;
            cerca = ruta.pasos.get(paso);
            Location.distanceBetween(p.getLatitude(), p.getLongitude(), cerca.lat, cerca.lon, des);
        }
        tDist.setText(distancia(des[0]));
        tSig.setText(cerca.texto());
        giro.paso(cerca);
        Ruta.Paso luego = paso + 1 < ruta.pasos.size() ? ruta.pasos.get(paso + 1) : null;
        tLuego.setText(luego == null ? "Luego: salida del tramo"
            : "Luego: " + luego.texto().substring(0, 1).toLowerCase(new Locale("es", "ES"))
            + luego.texto().substring(1));
        double resto = ruta.restante(p.getLatitude(), p.getLongitude());
        // Route time scales with the distance left. With a 6000 m route of 600 s and 3000 m left,
        // 300 s remain, shown as "5 min". The arrival clock is now plus 300 s, and the display
        // never goes below 1 min.
        double queda = ruta.metros > 0 ? ruta.segundos * resto / ruta.metros : 0;
        long llegadaMs = System.currentTimeMillis() + (long) (queda * 1000);
        tPrinc.setText(Math.max(1, Math.round(queda / 60)) + " min");
        tEstado.setText(distancia(resto) + " · llegada "
            + new SimpleDateFormat("HH:mm", new Locale("es", "ES")).format(new Date(llegadaMs))
            + (evitarTramo ? " · sin pasar por el tramo" : " · salida del tramo"));

        // Cada paso se anuncia una vez de lejos y otra al llegar.
        if (des[0] <= 400 && des[0] > 120 && dichos.add(paso + "a"))
            decirAlto("En " + distancia(des[0]) + ", " + cerca.texto());
        if (des[0] <= 70 && dichos.add(paso + "b"))
            decirAlto("Ahora, " + cerca.texto());
        // Tres fijas seguidas fuera de la ruta: se recalcula, sin pasar de una petición cada 15 s.
        if (ruta.fuera(p.getLatitude(), p.getLongitude()) > 70) fueraSeguidas++;
        else fueraSeguidas = 0;
        if (fueraSeguidas >= 3 && System.currentTimeMillis() - ultimaPeticion > ESPERA_RUTA_MS) {
            fueraSeguidas = 0;
            tSig.setText("Recalculando la ruta…");
            pedirRuta(p);
        }
    }

    // Pasa a la lectura del tramo en GrabarActivity, sin guardar la pasada de prueba.
    private void aLectura() {
        if (enLectura) return;
        enLectura = true;
        guardada = true;
        startActivity(new Intent(this, GrabarActivity.class)
            .putExtra("id", tramo.optString("id")).putExtra("probar", true));
        finish();
    }

    private void llegar() {
        // Switching activities from the background is deferred. onResume performs the hand-over
        // once the app is visible again.
        if (!enPantalla) {
            // Con la app fuera de la vista se avisa de voz una vez y se espera a volver.
            if (!llegadaPendiente) { llegadaPendiente = true;
                decirAlto("Has llegado a la salida. Abre CM Anota para empezar la prueba."); }
            return;
        }
        aLectura();
    }

    @Override
    public void onLocationChanged(Location p) {
        // The decision runs first, and it may already have started the hand-over and called
        // finish(). The rest of this call still runs on the same fix.
        ultimaPos = p;
        irALaSalida(p);
        // Once a position has been looked at and the choice was not navigation, the searching chip
        // has no route to wait for.
        if (miradaSalida && !navegando && buscando != null) {
            Cargando.quitar(buscando); buscando = null;
        }
        precision = p.getAccuracy();
        pintarVel(p.hasSpeed() ? p.getSpeed() : 0);
        if (navegando) { navegar(p); return; }
        rumboMapa(p);
        mapa.coche(p.getLatitude(), p.getLongitude(), p.hasBearing() ? p.getBearing() : 0);
        mapa.seguir(p.getLatitude(), p.getLongitude());

        // Speed in m/s, used for the singing reach below.
        double v = p.hasSpeed() ? p.getSpeed() : 0;
        if (regla == null) return;
        double km = regla.proyectar(p.getLatitude(), p.getLongitude());
        pintarAntelacion();
        // A NaN projection means the fix is off the stage. No detection input or note update
        // happens then.
        if (Double.isNaN(km)) { tPrinc.setText("Fuera del tramo"); return; }
        gpsPrueba(p, km);
        tPrinc.setText("km " + Almacen.km(km / 1000.0) + " / " + Almacen.km(regla.largo() / 1000.0));

        // Siguiente nota del trazado.
        int i = siguiente(notas, km);
        if (i < 0) { tSig.setText("Fin del tramo"); tDist.setText("META"); tNum.setText(""); giro.poner(0, 1); tLuego.setText(""); return; }
        JSONObject siguiente = notas.optJSONObject(i);
        // Clamped to 0 for the few metres just past a note that is still current.
        int d = (int) Math.max(0, Math.round(siguiente.optDouble("km") * 1000 - km));
        tSig.setText(siguiente.optString("texto"));
        tDist.setText(d + " m");
        String g = siguiente.optString("grado");
        tNum.setText("HORQ".equals(g) ? "H" : g);
        giro.nota(g, siguiente.optString("lado"));
        JSONObject despues = i + 1 < notas.length() ? notas.optJSONObject(i + 1) : null;
        tLuego.setText(despues != null ? "Luego: " + despues.optString("texto") : "");

        // Se canta con la antelación elegida a la velocidad actual, y nunca a menos de
        // 30 m; las notas enlazadas (CON, PARA) van en la misma frase.
        double alcance = Math.max(30, v * antelacion);
        if (i > leida && d <= alcance) {
            StringBuilder texto = new StringBuilder(siguiente.optString("texto"));
            leida = frase(notas, i, texto);
            if (ttsListo) tts.speak(decir(texto.toString()),
                android.speech.tts.TextToSpeech.QUEUE_FLUSH, null, "p" + i);
        }
    }

    // La primera nota que queda por delante a los km (metros) dados, o -1 si no queda ninguna.
    static int siguiente(JSONArray notas, double km) {
        int i = -1;
        for (int k = 0; k < notas.length(); k++) {
            // A note stays current until 5 m past it. At 1203 m a note at km 1.200 still qualifies
            // (1200 > 1198). At 1206 m it does not (1200 > 1201 is false), and the next note takes
            // over.
            if (notas.optJSONObject(k).optDouble("km") * 1000 > km - 5) { i = k; break; }
        }
        return i;
    }

    // Añade a la frase de la nota i las que van enlazadas tras ella; devuelve la última dicha.
    static int frase(JSONArray notas, int i, StringBuilder texto) {
        int fin = i;
        // Following notes linked by "CON" or "PARA" are joined into one sentence. leida jumps
        // to the last joined note, so none of them is sung again on its own.
        while (fin + 1 < notas.length() && ("CON".equals(notas.optJSONObject(fin + 1).optString("enlace")) || "PARA".equals(notas.optJSONObject(fin + 1).optString("enlace")))) {
            fin++; texto.append(" · ").append(notas.optJSONObject(fin).optString("texto"));
        }
        return fin;
    }

    // Velocidad en km/h, con las unidades más pequeñas.
    private void pintarVel(double v) {
        // Example: 13.9 m/s rounds to 50 km/h. The text is "50\nkm/h", and the spans start at
        // index 2 so the line break and unit are grey at 45 % size.
        int kmh = (int) Math.round(v * 3.6);
        SpannableString t = new SpannableString(kmh + "\nkm/h");
        int cifras = String.valueOf(kmh).length();
        t.setSpan(new RelativeSizeSpan(0.45f), cifras, t.length(), 0);
        t.setSpan(new ForegroundColorSpan(0xFFBDC1C6), cifras, t.length(), 0);
        tVel.setText(t);
        // Red only while testing and above the same limit shown in tLim. Navigation speeds are
        // never flagged.
        tVel.setTextColor(!navegando && kmh > Ajustes.velMax(this,
            GrabarActivity.claveVel(tramo)) ? 0xFFFF6B60 : 0xFFFFFFFF);
    }

    @Override public void onStatusChanged(String p, int s, Bundle b) { }
    @Override public void onProviderEnabled(String p) { }
    @Override public void onProviderDisabled(String p) { tEstado.setText("GPS apagado"); }

    @Override protected void onResume() {
        super.onResume();
        enPantalla = true;
        if (volante != null) volante.empezar();
        // Si se llegó a la salida con la app fuera de la vista, se pasa ahora a la lectura.
        if (llegadaPendiente) { llegadaPendiente = false; aLectura(); }
    }

    @Override protected void onPause() {
        super.onPause();
        enPantalla = false;
        if (volante != null) volante.parar();
        // Saves as soon as the screen is finishing. The guardada flag keeps the later call in
        // onDestroy from storing the pass twice.
        if (isFinishing()) guardarPrueba();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        guardarPrueba();
        // Location updates, the speech engine and the tone generator are released here; the test
        // pass is saved before that.
        try { ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this); } catch (Exception ignorar) { }
        if (tts != null) tts.shutdown();
        if (pitido != null) pitido.release();
    }

    // ── Grabación de la prueba con el volante ─────────────────────────────────

    private void prepararGrabacion() {
        try {
            // The test pass takes the next pass number for this stage and is flagged "prueba". Its
            // notes and trace arrays are created empty here.
            pasadaPrueba = new JSONObject().put("n", Almacen.siguienteN(tramo)).put("code", BuildConfig.VERSION_CODE).put("prueba", true)
                .put("inicio", System.currentTimeMillis()).put("notas", new JSONArray()).put("traza", new JSONArray());
            notasPrueba = pasadaPrueba.getJSONArray("notas");
            trazaPrueba = pasadaPrueba.getJSONArray("traza");
        } catch (Exception e) { return; }
        // The Detector reports each finished note to leida. alEmpezar reports to unirP when a
        // curve starts.
        det = detector(this, this::leida, this::unirP);

        volante = new Volante(this, this::giroP);
        // If the tone generator cannot be created, pitido stays null and proposals appear without
        // a beep.
        try { pitido = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90); } catch (Exception ignorar) { }
    }

    // El Detector con los límites, lo aprendido, LARGA y CON/PARA de los Ajustes.
    static Detector detector(Context c, Detector.AlAcabar leida, Detector.AlEmpezar unirP) {
        Detector det = new Detector(Ajustes.limites(c), Ajustes.aprendidos(c), Ajustes.cambio(c),
            Ajustes.larga(c), leida);
        det.larga(Ajustes.largaActiva(c), Ajustes.girosNormales(c), Ajustes.largasMetros(c));
        det.union(Ajustes.con(c));
        det.alEmpezar(unirP);
        return det;
    }

    // Cada dato del volante: gira el mapa y, probando en el tramo, se le pasa al
    // Detector con los metros estimados desde la última fija del GPS.
    private void giroP(double grados, long t) {
        // The screen lock is attempted while navigating or once on the stage. Before either, wheel
        // samples only turn the map.
        if (navegando || !Double.isNaN(metrosP)) fijarPantalla();
        girarMapa(grados, t);
        if (det != null && !navegando && !Double.isNaN(metrosP)) {
            fijarPantalla();
            // Distance is extrapolated from the last fix at its speed, with the elapsed time
            // clamped to 0–3 s. A fix at 1500 m at 20 m/s and a sample 1.2 s later give 1524 m. At
            // 5 s the time is capped at 3 s, giving 1560 m.
            double metros = metrosP + velP * Math.min(3.0, Math.max(0.0, (t - tFixP) / 1000.0));
            det.dato(grados, t, metros, latP, lonP, velP, volante.gLateral());
            Crudo.apuntar(pasadaPrueba, t, grados, metros, volante.gLateral(), velP);
            // Looks at the in-progress note at most every 120 ms of sample time instead of on
            // every sample.
            if (t - tVivo >= 120) {
                tVivo = t;
                vivo();
            }
        }
    }

    // El rumbo del mapa solo se toma del GPS cuando hay movimiento.
    private void rumboMapa(Location p) {
        // Bearing is taken only above 2 m/s (7.2 km/h). Below that the last value is kept.
        if (p.hasBearing() && p.hasSpeed() && p.getSpeed() > 2) rumboMapa = p.getBearing();
    }

    private void girarMapa(double grados, long t) {
        // Rotations happen at most once per 33 ms of sample time. None happen before a moving
        // bearing exists.
        if (mapa == null || Float.isNaN(rumboMapa) || t - tGiroMapa < 33) return;
        tGiroMapa = t;
        // Rotates the view opposite to the sum of the last moving GPS bearing and the angle
        // reported by Volante.
        mapa.girarVista(-(rumboMapa + (float) grados));
    }

    // La nota que el Detector está viendo ahora: si coincide con la del tramo se quita
    // la propuesta; si no, se propone.
    private void vivo() {
        Detector.Nota n = det.vista();
        if (n == null) return;
        // Looks for the stored note on the same side within 40 m. A matching grade withdraws any
        // live proposal.
        JSONObject vieja = Almacen.cercana(notas, n.km, n.lado, 40);
        if (vieja != null && n.grado.equals(vieja.optString("grado"))) {
            if (claveVivo != null) quitarCambio();   // coincide con la vieja
            return;
        }
        // The key combines side, grade and km × 100 rounded. With km 1.234 the suffix is 123, so
        // the same reading drifting to 1.238 is not proposed again.
        String clave = n.lado + n.grado + Math.round(n.km * 100);
        if (clave.equals(claveVivo)) return;         // la misma de antes
        claveVivo = clave;
        proponer(Almacen.notaJson(n), vieja, true);
    }

    private void quitarCambio() {
        // Removes the box from whatever parent holds it. Clearing claveVivo lets the next live
        // reading be proposed even with the same key.
        if (cajaCambio != null) ((ViewGroup) cajaCambio.getParent()).removeView(cajaCambio);
        cajaCambio = null;
        claveVivo = null;
    }

    // Cada fija del GPS en el tramo: al Detector, al volante y a la traza de la prueba.
    private void gpsPrueba(Location p, double kmRegla) {
        if (det == null) return;
        metrosP = kmRegla;
        tFixP = System.currentTimeMillis();
        velP = p.hasSpeed() ? p.getSpeed() : 0;
        latP = p.getLatitude(); lonP = p.getLongitude();
        // Bearing is passed as NaN when the fix has none, both here and to the wheel.
        det.gps(p.getLatitude(), p.getLongitude(), p.getAccuracy(), velP,
            p.hasBearing() ? p.getBearing() : Float.NaN);
        if (volante != null) volante.gps(p.hasBearing() ? p.getBearing() : Float.NaN, velP);
        try {
            // Each trace point holds latitude and longitude (7 decimals), altitude (1 decimal) and
            // speed in km/h (1 decimal). It also holds the fix time in ms, the wheel angle
            // rounded, and metres along the Regla rounded. For example, 13.9 m/s is stored as
            // round(500.4) / 10 = 50.0.
            trazaPrueba.put(fila(p, velP, tFixP, volante.grados(), kmRegla));
        } catch (Exception ignorar) { }
    }

    // Una fila de la traza: [lat, lon, altura, km/h, ms, grados del volante, metros].
    static JSONArray fila(Location p, float velP, long tFixP, double grados, double kmRegla) throws Exception {
        return new JSONArray().put(Math.round(p.getLatitude() * 1e7) / 1e7)
                .put(Math.round(p.getLongitude() * 1e7) / 1e7).put(Math.round(p.getAltitude() * 10) / 10.0)
                .put(Math.round(velP * 36.0f) / 10.0).put(tFixP)
                .put(Math.round(grados)).put(Math.round(kmRegla));
    }

    // Al empezar una curva, según los metros desde la anterior: o se enlaza con ella
    // (CON, PARA) o se apunta en la anterior lo que hay hasta la siguiente.
    private void unirP(int metros) {
        enlaceP = unir(this, det, notasPrueba, metros);
    }

    // Lo mismo para cualquier pasada: devuelve el enlace de la curva que empieza ("", CON o PARA).
    static String unir(Context c, Detector det, JSONArray notasPrueba, int metros) {
        // Any link left over from an earlier curve is dropped first. With no recorded note there
        // is nothing to link or annotate.
        String enlaceP = "";
        if (notasPrueba == null || notasPrueba.length() == 0) return enlaceP;
        // A link is set only when the Detector reports a union. Values below Ajustes.con give
        // "CON", and values below Ajustes.para give "PARA".
        if (det != null && det.unionActual()) {
            if (metros < Ajustes.con(c)) enlaceP = "CON";
            else if (metros < Ajustes.para(c)) enlaceP = "PARA";
        }
        // With no link and a value of at least 10, the previous note gets the gap rounded to tens:
        // 137 is stored as 140 in "despues" and 137 in "metros_hasta". Its text is then rebuilt.
        // Values below 10 leave it untouched.
        if (enlaceP.isEmpty() && metros >= 10) {
            try {
                JSONObject anterior = notasPrueba.getJSONObject(notasPrueba.length() - 1);
                // Redondeado a decenas para el texto; el valor exacto aparte.
                anterior.put("despues", (int) (Math.round(metros / 10.0) * 10))
                    .put("metros_hasta", metros);
                anterior.put("texto", Almacen.texto(anterior));
            } catch (Exception ignorar) { }
        }
        return enlaceP;
    }

    // Una nota leída por el Detector: se apunta en la prueba y, si no coincide con la
    // del tramo más cercana del mismo lado (a 40 m como mucho), se propone.
    private void leida(final Detector.Nota e) {
        JSONObject trozo = apuntar(e, notasPrueba, enlaceP);
        enlaceP = "";
        // The closest stored note on the same side within 40 m. For example, km 1.200 and 1.230
        // are 30 m apart.
        JSONObject ocupa = Almacen.cercana(notas, trozo.optDouble("km"), trozo.optString("lado"), 40);
        // Any live proposal is withdrawn when there is nothing to propose.
        if (coincide(ocupa, trozo)) {
            // Coincide: nada que proponer, y se quita la propuesta que hubiera.
            if (claveVivo != null) quitarCambio();
            return;
        }
        // A finished note is proposed even if a live proposal had the same key, so the buttons
        // appear.
        claveVivo = null;
        proponer(trozo, ocupa, false);
    }

    // Match means the same Almacen.clave. Then there is nothing to propose.
    static boolean coincide(JSONObject ocupa, JSONObject trozo) {
        return ocupa != null && Almacen.clave(ocupa).equals(Almacen.clave(trozo));
    }

    // Apunta la nota en la pasada, con el enlace que dejó unir, y la devuelve.
    static JSONObject apuntar(Detector.Nota e, JSONArray notasPrueba, String enlaceP) {
        // Notes in the test pass are numbered 1, 2, 3 … in the order they are read.
        e.n = notasPrueba.length() + 1;
        JSONObject trozo = Almacen.notaJson(e);
        try { if (!enlaceP.isEmpty()) trozo.put("enlace", enlaceP).put("texto", Almacen.texto(trozo)); }
        catch (Exception ignorar) { }
        notasPrueba.put(trozo);
        return trozo;
    }

    // Muestra la nota nueva (y la que se canta ahora, si la hay) con los botones de
    // aceptar y mantener. Se quita sola a los 12 s. «leyendo» es la nota que se está
    // viendo en vivo: sin botones, y con bip aunque ya haya otra propuesta.
    private void proponer(final JSONObject trozo, final JSONObject ocupa, final boolean leyendo) {
        final FrameLayout ra = (FrameLayout) cajaArriba.getParent();
        // The beep sounds for every live reading, but for a finished note only when no box is
        // showing.
        if (pitido != null && (leyendo || cajaCambio == null))
            pitido.startTone(ToneGenerator.TONE_PROP_BEEP2, 250);
        // Only one proposal is on screen at a time; the newest replaces the previous one.
        if (cajaCambio != null) ra.removeView(cajaCambio);
        // The box is removed only if it is still the current one. A 12 s timer from a replaced box
        // does nothing to its successor.
        LinearLayout box = caja(this, trozo, ocupa, leyendo,
            () -> leida = aceptar(this, tramo, notas, trozo, ocupa, leida),
            b -> { if (cajaCambio == b) { ra.removeView(b); cajaCambio = null; } });
        boolean ap = getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_LANDSCAPE;
        FrameLayout.LayoutParams Pb = new FrameLayout.LayoutParams(ap
            ? Ui.dp(this, 300) : FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | (ap ? Gravity.END : Gravity.CENTER_HORIZONTAL));
        int mb = Ui.dp(this, 12);
        Pb.setMargins(mb, Ui.dp(this, ap ? 66 : 150), ap
            ? Ui.dp(this, 70) : mb, 0);
        ra.addView(box, Pb);
        cajaCambio = box;
    }

    // La caja de la propuesta, con «Aceptar» (que corre «acepta») y «Mantener»; al tocar
    // cualquiera de los dos, o a los 12 s, se le pasa a «quitar».
    static LinearLayout caja(Activity a, JSONObject trozo, JSONObject ocupa, boolean leyendo,
                             Runnable acepta, java.util.function.Consumer<LinearLayout> quitar) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackground(liso(0xF2202124));
        box.setElevation(Ui.dp(a, 8));
        box.setPadding(Ui.dp(a, 14), Ui.dp(a, 10),
            Ui.dp(a, 14), Ui.dp(a, 12));
        box.addView(Ui.texto(a, (ocupa == null ? "CURVA NUEVA" : "CAMBIO") + " · km "
            + Almacen.km(trozo.optDouble("km")) + (leyendo ? " · leyendo…" : ""), 12, 0xFFF5C518, true));
        box.addView(Ui.texto(a, trozo.optString("texto"), 22, 0xFFF5C518, true));
        if (ocupa != null) {
            box.addView(Ui.texto(a, "Ahora se canta: " + ocupa.optString("texto"),
                13, 0xFFBDC1C6, false));
        }
        LinearLayout fila = new LinearLayout(a);
        TextView aceptar = Ui.texto(a, "Aceptar", 16, 0xFF06240F, true);
        TextView dejar = Ui.texto(a, "Mantener", 16, 0xFFFFFFFF, true);
        aceptar.setGravity(Gravity.CENTER); dejar.setGravity(Gravity.CENTER);
        aceptar.setBackground(liso(0xFF22C55E)); dejar.setBackground(liso(0xFF3C4043));
        fila.addView(aceptar, new LinearLayout.LayoutParams(0, Ui.dp(a, 46), 1));
        LinearLayout.LayoutParams Pd = new LinearLayout.LayoutParams(0, Ui.dp(a, 46), 1);
        Pd.leftMargin = Ui.dp(a, 8); fila.addView(dejar, Pd);
        LinearLayout.LayoutParams Pf = new LinearLayout.LayoutParams(-1, -2);
        Pf.topMargin = Ui.dp(a, 10);
        if (!leyendo) box.addView(fila, Pf);
        aceptar.setOnClickListener(v -> { acepta.run(); quitar.accept(box); });
        dejar.setOnClickListener(v -> quitar.accept(box));
        box.postDelayed(() -> quitar.accept(box), 12000);
        return box;
    }

    // Aceptar la nueva: si hay una vieja cercana, se cambia en su sitio y se apunta lo
    // que era; si no, la nota se añade al tramo y se renumeran todas por km. Devuelve leida,
    // la última nota ya cantada, corrida si hace falta.
    static int aceptar(Activity act, JSONObject tramo, JSONArray notas, JSONObject trozo, JSONObject ocupa, int leida) {
        try {
            trozo.put("aceptada", true);
            if (ocupa != null) {
                // The old side and grade are kept in "antes_era" before being overwritten. Only
                // the listed fields that the new note has are copied, so the old note keeps its
                // position and number.
                ocupa.put("antes_era", ocupa.optString("lado") + " " + ocupa.optString("grado"));
                for (String clave : new String[]{"lado", "grado", "mods", "maximo", "entrada",
                        "metros", "giro", "r_ini", "r_fin"}) {
                    if (trozo.has(clave)) ocupa.put(clave, trozo.get(clave));
                }
                ocupa.put("cambiada_prueba", true).put("texto", Almacen.texto(ocupa));
            } else {
                // Curva nueva: se incorpora a las notas en el orden de su km.
                JSONObject añadida = new JSONObject(trozo.toString());
                añadida.remove("aceptada");
                añadida.put("nueva", true);
                List<JSONObject> todas = new ArrayList<>();
                for (int i = 0; i < notas.length(); i++) todas.add(notas.optJSONObject(i));
                todas.add(añadida);
                todas.sort((a, b) -> Double.compare(a.optDouble("km"), b.optDouble("km")));
                // Las ya cantadas que quedan detrás se corren un puesto: leida las sigue.
                if (todas.indexOf(añadida) <= leida) leida++;
                while (notas.length() > 0) notas.remove(0);
                int n = 0;
                for (JSONObject t : todas) { t.put("n", ++n); notas.put(t); }
            }
            // The whole stage is saved after each accepted change, so nothing waits for the end of
            // the run.
            Almacen.guardar(act, tramo);
            android.widget.Toast.makeText(act, "Aceptado: "
                + trozo.optString("texto"), android.widget.Toast.LENGTH_SHORT).show();
        } catch (Exception ignorar) { }
        return leida;
    }

    // Al salir se guarda la pasada de prueba en el tramo, una sola vez.
    private void guardarPrueba() {
        if (guardada || pasadaPrueba == null) return;
        guardada = true;
        try {
            // The Detector is closed at the last known position so it can finish a note in
            // progress. That only happens if the car ever reached the stage.
            if (det != null && !Double.isNaN(metrosP)) det.cerrar(metrosP);
            // Si no se leyó ninguna nota, no se guarda nada.
            if (notasPrueba.length() == 0) return;
            pasadaPrueba.put("metros", Double.isNaN(metrosP) ? 0 : Math.round(metrosP));
            // Distance covered is the last position on the Regla, rounded, or 0 if the stage was
            // never reached. The pass is appended, the stage saved, and Lecturas.subirPendientes
            // called.
            tramo.getJSONArray("pasadas").put(pasadaPrueba);
            Almacen.guardar(this, tramo);
            Lecturas.subirPendientes(this);
        } catch (Exception ignorar) { }
    }
}
