/*
 * Turns a stream of steering-wheel angle samples, with distance, lateral g and GPS fixes, into
 * pace notes: side, grade, and modifiers such as CIERRA, ABRE, LARGA or words added by hand. Each
 * dato() call drives a small state machine with three states: straight, curve active, and a
 * finished curve held in pendiente. A curve starts when the angle reaches lim[0]. It ends after a
 * sustained straight, a change of side or a sustained drop of two grades, and acabar() then builds
 * its Nota through vista(). The held note is sent through emitir() (alEmpezar.recta, then
 * alAcabar.nota) once the wheel passes near zero, the car is union metres past it, or an opposite
 * curve starts. A same-side turn before that resumes the held curve instead. Manual corrections
 * (ajustar, ponerGrado, palabra) shift the grade and feed aprender(), which adjusts the learned
 * limits in apr.
 */
package com.drasator.cmanota;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Clasificador de curvas a partir del giro del volante, el sensor G y el GPS.
 *  - La nota sale del giro de ENTRADA comparado con los limites por nota.
 *  - CIERRA / ABRE salen del radio (V²/G) al principio y al final de la curva.
 *  - LARGA / MUY LARGA salen de los grados girados segun el GPS o de los metros.
 */
final class Detector {

    /** Tiempo (ms) que el giro debe seguir bajando para cortar la curva. */
    static final int BAJA_MS = 400;
    /** Tiempo (ms) de volante recto que da la curva por acabada. */
    static final int RECTO_MS = 250;
    /** Margen (grados) alrededor de un limite en el que opina el radio. */
    static final int MARGEN_RADIO = 10;

    /**
     * Grade scale from gentlest to tightest; posicion() indexes into it, and ajuste, ajustar() and
     * aprender() move along these positions, clamped to 0..6.
     */
    static final String[] ORDEN = {"6", "5", "4", "3", "2", "1", "HORQ"};

    /**
     * Used in dato(): the drop timer restarts only when the angle moves more than this many
     * degrees away from gBaja.
     */
    static final int BAJA_QUIETO = 8; // grados de margen: menos -> es la misma bajada
    /**
     * cambioG(): with a starting median radius of 80 m, a final radius of 56 m or less gives
     * CIERRA and 112 m or more gives ABRE.
     */
    static final double CIERRA_SI = 0.7; // radio final <= 70% del inicial
    static final double ABRE_SI = 1.4;   // radio final >= 140% del inicial
    static final boolean CIERRA_G = true;
    static final double GIRO_IMPOSIBLE_X = 3.5;
    static final int GIRO_MIN_5 = 5;
    static final int GIRO_MIN_6 = 8;
    static final boolean MODIFICADORES = false;
    /**
     * empezar() seeds the new curve with the last GPS bearing only if it was received at most this
     * long ago by wall clock.
     */
    static final long RUMBO_VALE_MS = 2500L;
    static final int TOQUE_M = 10;

    /** Radios de corte (m) entre notas vecinas. */
    static final double[] RADIO_CORTE = {226, 106, 47, 24};

    // --- listeners ---
    interface AlEmpezar { void recta(int metros); }
    /**
     * AlEmpezar gets the straight metres before a note, and AlAcabar gets the note itself;
     * emitir() always calls them in that order.
     */
    interface AlAcabar { void nota(Nota n); }
    private AlEmpezar alEmpezar;
    void alEmpezar(AlEmpezar l) { this.alEmpezar = l; }

    /**
     * mInicio is the distance where the active curve began, mCero is where the last accepted curve
     * ended (the base for straight metres), and mFin is the end of the held curve, used for the
     * union window.
     */
    private double mInicio, mCero, mFin; // distancia acumulada (m) y referencias
    /**
     * mCeroPrev lets reanudar() undo the mCero move when a held curve continues; mBaja is where
     * the current drop began, and the split curve ends there.
     */
    private double mCeroPrev, mBaja;

    /**
     * lim[0] is the straight threshold; lim[1..] must rise, since gradoCon() returns the first
     * NOTAS[i] whose lim[i] exceeds the angle.
     */
    private final int[] lim;       // limites por nota
    /**
     * Stays null until the first correction. If non-null, aprender() writes into this very array.
     */
    private int[] apr;             // limites aprendidos con las correcciones manuales
    private final int cambio, larga;

    /** Radios instantaneos de la curva activa: {metros, radio}. */
    private final List<double[]> radios = new ArrayList<>();
    /**
     * gCurva is the peak used to reject weak g samples from radios; gMax and vEnG give the single
     * peak radius in vista().
     */
    private double gMax, vEnG, gCurva; // sensor G de la curva activa: maximo, velocidad en ese punto y maximo para filtrar radios
    private double antesCurva; // metros de recta antes de la curva
    private boolean unionValida; // la curva puede ir unida a la anterior

    private boolean enCurva, largaOn;
    /**
     * Indexed by ORDEN position in ponerLarga(), so each array needs seven entries; larga()
     * replaces them.
     */
    private int[] giroNormal = Ajustes.GIRO_NORMAL, largaMetros = Ajustes.LARGA_METROS;
    /**
     * signo is +1 right and -1 left; gBaja is the angle when the current drop started.
     */
    private int signo, entrada, maximo, gBaja;
    /**
     * tRecto == 0 and tBaja == 0 mean no straight or drop is being timed; tFin stays 0 until a
     * curve is accepted.
     */
    private long tInicio, tFin, tRecto, tSubida, tBaja;
    private boolean abre, entradaFija;
    private String primero;
    /**
     * Grade steps added on top of the computed grade in vista(). While it is non-zero, acabar()
     * skips every noise filter.
     */
    private int ajuste; // pasos de correccion manual
    private int union = 20;     // metros tras la curva en los que otra del mismo lado aun la continua
    private boolean unionActual; // la ultima nota emitida iba unida a la anterior
    /**
     * palabras holds the words for the active curve; proxima queues words that empezar() moves
     * into the next curve.
     */
    private final List<String> palabras = new ArrayList<>();
    private final List<String> proxima = new ArrayList<>();
    private String explicacion = "Volante recto: esperando la siguiente curva";

    // punto de inicio y recorrido GPS de la curva
    private double latI, lonI, kmI;
    /**
     * Last accepted fix; empezar() reuses it as the first trace point so a curve has a GPS
     * starting point.
     */
    private double[] ultFix;
    private final List<double[]> puntosGps = new ArrayList<>();
    private final List<Float> rumbos = new ArrayList<>();
    /**
     * NaN until the first bearing arrives, and empezar() then skips seeding.
     */
    private float ultRumbo = Float.NaN;
    private long ultRumboT;

    // curva en espera: no se manda hasta saber si sigue otra en el mismo sentido
    private Nota pendiente;
    /**
     * pendSigno decides between resuming and starting anew; pendAntes is the straight reported to
     * alEmpezar before the held note.
     */
    private int pendSigno; private double pendAntes;
    /**
     * Set when the wheel goes under 3 degrees while straight, or forced on a split. Once set, the
     * held note is emitted rather than resumed; acabar() clears it.
     */
    private boolean pasoCero;


    /** @param lim limites por nota
     *  @param apr limites aprendidos, o null si aun no hay */
    Detector(int[] lim, int[] apr, int cambio, int larga, AlAcabar alAcabar) {
        this.lim = lim; this.apr = apr;
        this.cambio = cambio; this.larga = larga;
        this.alAcabar = alAcabar;
    }
    /**
     * Called by emitir() without a null check, so it must be given.
     */
    private final AlAcabar alAcabar;

    /** ¿La ultima nota emitida iba unida a la anterior? */
    boolean unionActual() { return unionActual; }
    /** Metros tras una curva en los que la siguiente aun la continua (minimo 5). */
    void union(int m) { this.union = Math.max(5, m); }


    /** Nota para un giro dado. */
    String grado(int max) { return gradoCon(lim, max); }

    /** Nota para un giro contra una tabla de limites cualquiera. */
    static String gradoTabla(int[] t, int max) { return gradoCon(t, max); }

    /**
     * Starts at index 1, so lim[0] never decides a grade. For example, with lim[1]=20 and
     * lim[2]=40, an angle of 30 fails 30<20, passes 30<40 and returns NOTAS[2].
     */
    private static String gradoCon(int[] lim, int max) {
        for (int i = 1; i < lim.length; i++)
            if (max < lim[i]) return Ajustes.NOTAS[i];
        return "HORQ";
    }

    /** Si el giro cae junto a un limite, decide entre las dos notas vecinas por el radio;
     *  null si no hay radio o el giro no esta cerca de ningun limite. */
    String porRadio(int max, double radio) {
        if (radio <= 0) return null; // sin radio: nada que opinar
        // Checks lim[1]..lim[4] in order, and the first limit within 10 degrees decides. With max
        // = lim[2]+6 and radius 80, 80 < 106 gives ORDEN[2] ("4"), and 120 m would give ORDEN[1].
        for (int i = 0; i < RADIO_CORTE.length; i++)
            if (Math.abs(max - lim[i + 1]) <= MARGEN_RADIO)
                return radio < RADIO_CORTE[i] ? ORDEN[i + 1] : ORDEN[i];
        return null;
    }

    /** Se le alimenta con cada muestra del giro. */
    void dato(double grados, long tms, double metros, double lat, double lon) {
        // Passes zero speed and zero g, so no radius samples are taken and gMax stays 0.
        dato(grados, tms, metros, lat, lon, 0, 0);
    }

    void dato(double grados, long tms, double metros, double lat, double lon,
              double vCurva, double g) {
        // Kept so metrosRecta() can measure the straight between samples while no curve is active.
        this.mAhora = metros;
        if (enCurva) { // sensor G
            // Multiplying by signo makes g toward the curve's side positive, so readings toward
            // the other side never raise the peaks.
            double gn = signo * g; // aceleracion lateral hacia el lado de la curva
            if (gn > gMax) { gMax = gn; vEnG = vCurva; }
            // gCurva is raised before the radius filter. A sample needs 6 m/s, 0.15 g and half the
            // peak; 20 m/s at 0.5 g adds 400/4.905 ≈ 81.5 m.
            if (gn > gCurva) gCurva = gn;

            // radio instantaneo R = V²/G con la acel. lateral
            if (vCurva >= 6 && gn >= 0.15 && gn >= gCurva * 0.5)
                radios.add(new double[]{metros, (vCurva * vCurva) / (gn * 9.81)});
        }

        // Zero counts as right (s = +1); only the rounded magnitude is compared with the limits.
        int mag = (int) Math.round(Math.abs(grados));
        int s = grados >= 0 ? 1 : -1;
        boolean poco = mag < lim[0];

        // 1) fuera de curva: emitir la pendiente, reanudarla o empezar otra
        if (!enCurva) {
            // Fixed 3 degrees, independent of lim[0]: the wheel must actually return near centre.
            if (mag < 3) pasoCero = true;
            // With union 20 and mFin 500, the held note goes out at 520 m even if the wheel never
            // centred.
            if (pendiente != null && (pasoCero || (metros - mFin >= union))) emitir();

            if (!poco) {
                // emitir() first, a no-op without a held note, so the old note leaves before the
                // new curve starts. A same-side turn without centring continues the held curve
                // instead.
                if (pendiente == null || pasoCero || s != pendSigno) { emitir(); empezar(mag, s, tms, metros, lat, lon); }
                else reanudar();
            }
            return;
        }

        // 2) curva activa
        if (!poco && s != signo) { // cambio de lado
            // Forcing pasoCero makes emitir() send the curve just finished at once, and gives the
            // new curve a valid union.
            acabar(metros); pasoCero = true; emitir();
            empezar(mag, s, tms, metros, lat, lon);
            return;
        }
        if (poco) {
            if (tRecto == 0) tRecto = tms;          // inicio del recto
            // The straight must last 250 ms without a break; the curve's length runs to the
            // distance at that moment.
            if (tms - tRecto >= RECTO_MS) acabar(metros);
            return;
        }
        tRecto = 0;

        // bajada: el giro actual va 2+ notas por debajo del maximo
        int cMax = posicion(grado(maximo));
        // Positions in ORDEN; if grado() returns a label not in ORDEN, posicion gives -1 and no
        // drop is detected. Peak "2" (4) against current "4" (2) differ by 2, so that counts as a
        // drop.
        int cAhora = posicion(grado(mag));
        if (cMax >= 0 && cAhora >= 0 && cMax - cAhora >= 2) {
            if (tBaja == 0 || Math.abs(mag - gBaja) > BAJA_QUIETO) {
                tBaja = tms; mBaja = metros; gBaja = mag; // bajada nueva
            }
            if (tms - tBaja >= BAJA_MS) { // bajada sostenida: empieza otra curva
                // The old curve ends where the drop began (mBaja), not at the current distance;
                // the new curve starts from the current angle.
                acabar(mBaja); pasoCero = true; emitir();
                empezar(mag, s, tms, metros, lat, lon);
                return;
            }
        } else tBaja = 0;

        // la entrada sigue subiendo hasta que el giro se queda quieto
        if (!entradaFija && mag > entrada) { entrada = mag; tSubida = tms; }
        else if (!entradaFija && tms - tSubida >= 400) entradaFija = true;
        // Both values start at mag in empezar(); entrada grows here until it has held still for
        // 400 ms and sets the grade in vista(), and maximo keeps growing and drives the noise
        // filters.
        if (mag > maximo) { maximo = mag; }
        explicar(mag);
    }

    private void empezar(int mag, int s, long tms, double metros, double lat, double lon) {
        tBaja = 0;
        enCurva = true; signo = s; tInicio = tms; tRecto = 0; mInicio = metros;
        entrada = maximo = mag;
        abre = entradaFija = false; primero = null; ajuste = 0;
        palabras.clear();
        // Words asked for with paraLaSiguiente() take effect now, and proxima empties for the
        // curve after.
        palabras.addAll(proxima);   // lo pedido para la siguiente se aplica aqui
        proxima.clear();
        tSubida = tms;
        this.latI = lat; this.lonI = lon;
        this.kmI = metros / 1000.0;
        // All g and radius data belong to one curve; resetting here keeps the previous curve out
        // of cambioG().
        this.gMax = 0; this.vEnG = 0; this.gCurva = 0; this.radios.clear();

        this.puntosGps.clear();
        if (ultFix != null) puntosGps.add(ultFix);
        this.rumbos.clear();
        if (!Float.isNaN(ultRumbo) && System.currentTimeMillis() - ultRumboT <= RUMBO_VALE_MS)
            rumbos.add(ultRumbo);
        // Straight since the last accepted curve ended, clamped so it is never negative.
        antesCurva = Math.max(0, metros - mCero);
        // Union needs an earlier accepted curve, a pass near zero, and either at least 1 m of
        // straight or at most 2000 between tms and tFin.
        unionValida = tFin > 0 && pasoCero
                && (antesCurva >= 1 || tms - tFin <= 2000);
        explicar(mag);
    }

    private void explicar(int mag) {
        explicacion = "Nota según el giro de entrada; cierra/abre según el sensor G";
    }

    private void acabar(double metros) {
        // Must come before enCurva = false, because vista() returns null outside a curve.
        Nota n = vista();
        enCurva = false;
        n.metros = metros - mInicio;
        // giroGps() still uses signo and this curve's trace, so it runs before any new curve
        // resets them.
        n.giro = giroGps();
        ponerLarga(n);
        explicacion = "Volante recto: esperando la siguiente curva";

        // filtros antes de dejarla en espera; con correccion manual pasa siempre
        boolean auto = ajuste == 0;
        // A dropped curve leaves mCero and tFin alone, so its metres count as straight before the
        // next curve.
        if (maximo < lim[1] && n.metros < 15 && auto) return; // suave y corta: ruido
        if (maximo < lim[2] && n.metros < 10 && auto && palabras.isEmpty()) return;
        if (maximo > lim[lim.length - 1] && n.metros < 10 && auto && palabras.isEmpty()) return; // HORQ corta: ruido
        // con rumbos GPS: curvas suaves que apenas giran
        if (auto && n.giro >= 0 && rumbos.size() >= 2 && palabras.isEmpty()) {
            // With two or more bearings, gentle curves that turn under 8 degrees, or under 5
            // degrees in under 30 m, are treated as noise.
            if (maximo < lim[1] && n.giro < GIRO_MIN_6) return;
            if (maximo < lim[2] && n.metros < 30 && n.giro < GIRO_MIN_5) return;
        }

        // A curve corrected while active teaches the learned limits here, using its entry angle
        // and the corrected grade.
        if (!auto) aprender(entrada, n.grado);

        // en espera hasta saber si la continua otra del mismo lado
        pendiente = n; pendSigno = signo; pendAntes = antesCurva;
        // mCeroPrev keeps the old straight base so reanudar() can restore it if this curve
        // continues.
        mFin = metros; n.union = unionValida; pasoCero = false;
        tFin = System.currentTimeMillis();
        mCeroPrev = mCero; mCero = metros;
    }

    /** Nota de la curva en curso, o null fuera de curva. */
    Nota vista() {
        if (!enCurva) return null;
        Nota n = new Nota();
        n.lado = signo > 0 ? "DER" : "IZQ";
        n.grado = grado(entrada);
        n.entrada = entrada; n.maximo = maximo;
        // Rounds to the nearest 10 m: 47 gives round(4.7)=5, so 50.
        n.antes = (int) (Math.round(antesCurva / 10.0) * 10);
        if (gMax >= 0.12 && vEnG >= 6) {
            n.g = gMax;
            // 15 m/s at a 0.3 g peak gives 225/2.943 ≈ 76.5 m.
            n.radio = vEnG * vEnG / (gMax * 9.81);
        }
        if (apr != null) {
            String p = gradoCon(apr, entrada);
            // propuesta appears only when the learned limits would give a different grade.
            if (!p.equals(n.grado)) n.propuesta = p;
        }
        if (ajuste != 0) {
            int c = posicion(n.grado);
            if (c >= 0) {
                // The shift is clamped to the scale: "3" (3) with ajuste +5 gives 8, clamped to 6,
                // "HORQ".
                n.grado = ORDEN[Math.max(0, Math.min(ORDEN.length - 1, c + ajuste))];
                n.corregida = true;
            }
        }
        n.lat = latI; n.lon = lonI; n.km = kmI;
        if (primero != null) n.mods.add(primero);
        else {
            // cambioG() runs only when primero is null, and it also fills rIni and rFin.
            String cg = cambioG(n);
            if (cg != null) n.mods.add(cg);
        }
        n.mods.addAll(palabras);
        return n;
    }

    String explicacion() { return explicacion; }


    static final class Nota {
        String lado, grado;
        int entrada, maximo;
        double metros;
        String  propuesta; // nota que darian los limites aprendidos, si es otra
        String porRadio;
        int antes; // metros desde la curva anterior
        double radio, g; // radio estimado y g maximo del sensor
        boolean union; // unida a la curva anterior
        boolean corregida;
        double lat, lon, km; // punto donde empezo
        String extra = "";
        double rIni, rFin; // radios al principio y al final
        final List<String> mods = new ArrayList<>();
        double giro = -1; // grados girados segun el GPS (-1 = sin datos)
        int n;
        String texto() {
            // For HORQ the grade comes before the side; every other grade comes after it.
            StringBuilder sb = new StringBuilder("HORQ".equals(grado) ? "HORQ " + lado : lado + " " + grado);
            for (String m : mods) sb.append(" · ").append(m);
            if (!extra.isEmpty()) sb.append(" · ").append(extra.toUpperCase());
            return sb.toString();
        }
    }

    private double mAhora;       // ultima distancia acumulada recibida

    /** Marca LARGA / MUY LARGA segun los grados girados (GPS) o, sin ellos, segun los metros. */
    private void ponerLarga(Nota n) {
        if (!largaOn) return;
        int c = posicion(n.grado);
        if (c < 0) return;
        String tag = null;
        // A turn over 150 degrees and over 3.5 times the normal one gets no tag at all.
        if (n.giro > 150 && n.giro > giroNormal[c] * GIRO_IMPOSIBLE_X) { // giro imposible: sin etiqueta
            tag = null;
        } else if (n.giro >= 0) { // con traza: manda el giro
            // With a normal turn of 60 degrees, 132 or more gives MUY LARGA and 90 or more gives
            // LARGA.
            if (n.giro >= giroNormal[c] * 2.2f) tag = "MUY LARGA";
            else if (n.giro >= giroNormal[c] * 1.5f) tag = "LARGA";
        } else { // sin traza: metros
            // With no trace and largaMetros 100, 165 m or more gives MUY LARGA and 100 m or more
            // gives LARGA.
            if (n.metros >= largaMetros[c] * 1.65f) tag = "MUY LARGA";
            else if (n.metros >= largaMetros[c]) tag = "LARGA";
        }
        // Any earlier tag is removed, and a new one always goes first among the modifiers.
        n.mods.remove("LARGA"); n.mods.remove("MUY LARGA");
        if (tag != null) n.mods.add(0, tag);
    }


    private void emitir() {
        Nota n = pendiente; if (n == null) return;
        pendiente = null;
        // Set before the callbacks so listeners can read unionActual() during them.
        unionActual = n.union;
        if (alEmpezar != null) alEmpezar.recta((int) Math.round(pendAntes)); // la recta antes de la nota
        alAcabar.nota(n);
    }

    private void reanudar() { // vuelve a girar al mismo lado: sigue la misma curva
        // empezar() is not called, so signo, entrada, maximo, mInicio, radios and the GPS lists
        // keep their values; CIERRA, ABRE, LARGA and MUY LARGA are left out because acabar()
        // computes them again.
        Nota n = pendiente; pendiente = null;
        mCero = mCeroPrev; enCurva = true; tRecto = 0;
        for (String m : n.mods)
            if (!palabras.contains(m) && !automatica(m)) palabras.add(m);
    }

    // acaba la curva en curso y emite la pendiente
    void cerrar(double metros) { if (enCurva) acabar(metros); emitir(); }

    Nota pendiente() { return pendiente; }

    /**
     * Anade una palabra a la curva en curso o, fuera de ella, a la nota en espera,
     * quitando antes la indicada si no es null.
     */
    boolean palabra(String nueva, String cambiaDonde) {
        // Active curve first, then the held note; returns false when neither exists and the word
        // is lost.
        if (enCurva) {
            if (cambiaDonde != null) palabras.remove(cambiaDonde);
            if (!palabras.contains(nueva)) palabras.add(nueva);
            return true;
        } else if (pendiente != null) {
            if (cambiaDonde != null) pendiente.mods.remove(cambiaDonde);
            if (!pendiente.mods.contains(nueva)) pendiente.mods.add(nueva);
            return true;
        }
        return false;
    }

    /** ¿Palabra de las que pone el detector solo? */
    static boolean automatica(String m) {
        return "CIERRA".equals(m) || "ABRE".equals(m) || "LARGA".equals(m)
                || "MUY LARGA".equals(m);
    }

    /** Metros de recta acumulados. */
    int metrosRecta() { return (int) Math.round(enCurva ? antesCurva
            : Math.max(0, mAhora - mCero)); }

    /**
     * Without on = true, ponerLarga() never tags.
     */
    void larga(boolean on, int[] girosNormales, int[] metros) {
        this.largaOn = on; this.giroNormal = girosNormales; this.largaMetros = metros;
    }

    /** Punto GPS; se ignora con precision fuera de rango o poca velocidad. */
    void gps(double lat, double lon, float precision, float velocidad) {
        gps(lat, lon, precision, velocidad, Float.NaN);
    }

    void gps(double lat, double lon, float precision, float velocidad, float rumboGps) {
        // Fixes with negative or over-15 accuracy, or speed under 4, are ignored entirely, bearing
        // included.
        if (precision < 0 || precision > 15 || velocidad < 4) return;
        ultFix = new double[]{lat, lon};
        if (enCurva) puntosGps.add(ultFix);
        if (!Float.isNaN(rumboGps)) {
            ultRumbo = rumboGps;
            ultRumboT = System.currentTimeMillis();
            if (enCurva) rumbos.add(rumboGps);
        }
    }

    /** Grados girados en la curva segun los rumbos GPS o, si faltan, segun los puntos; -1 sin datos. */
    double giroGps() {
        // Sums wrapped differences: 350 then 10 gives -340, wrapped to +20. Times signo, a turn to
        // the opposite side clamps to 0.
        if (rumbos.size() >= 2) {
            double total = 0;
            for (int i = 1; i < rumbos.size(); i++) {
                double d = rumbos.get(i) - rumbos.get(i - 1);
                while (d > 180) d -= 360;
                while (d < -180) d += 360;
                total += d;
            }
            return Math.max(0, total * signo);
        }
        if (puntosGps.size() < 3) return -1;
        List<double[]> pts = new ArrayList<>(); // puntos separados al menos 4 m
        double[] prev = null;
        for (double[] p : puntosGps) {
            // Keeps only points at least 4 m from the last kept one, which limits jitter on close
            // fixes.
            if (prev != null && !(dist(prev, p) >= 4)) continue;
            pts.add(p);
            prev = p;
        }
        if (pts.size() < 3) return -1;
        // Turn is the sum of changes between consecutive segment bearings, each wrapped to ±180.
        double r0 = rumbo(pts.get(0), pts.get(1));
        double total = 0;
        for (int i = 1; i + 1 < pts.size(); i++) {
            double r1 = rumbo(pts.get(i), pts.get(i + 1));
            double d = r1 - r0;
            while (d > 180) d -= 360;
            while (d < -180) d += 360;
            total += d;
            r0 = r1;
        }
        return Math.max(0, total * signo);
    }

    /** Distancia aproximada (m) entre dos puntos {lat, lon}. */
    private static double dist(double[] a, double[] b) {
        // Flat approximation: 111320 m per degree of longitude scaled by cos(lat), 110540 m per
        // degree of latitude, adequate over a few metres.
        double mLon = Math.cos(Math.toRadians(a[0])) * 111320.0;
        double dx = (b[1] - a[1]) * mLon;
        double dy = (b[0] - a[0]) * 110540.0;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /** Rumbo (grados) de a hacia b. */
    private static double rumbo(double[] a, double[] b) {
        double cos = Math.cos(Math.toRadians(a[0]));
        // atan2(east, north) gives the bearing clockwise from north in -180..180; giroGps() wraps
        // the differences.
        return Math.toDegrees(Math.atan2((b[1] - a[1]) * cos, b[0] - a[0]));
    }

    /**
     * Quita la ultima palabra puesta a mano: en la curva en curso o en la nota en espera.
     * @return la quitada, o null si no habia.
     */
    String quitarPalabra() {
        // Inside a curve this removes the last palabras entry, including words carried over by
        // reanudar().
        if (enCurva) return palabras.isEmpty() ? null : palabras.remove(palabras.size() - 1);
        if (pendiente != null)
            for (int i = pendiente.mods.size() - 1; i >= 0; i--) // automaticas no se tocan
                if (!automatica(pendiente.mods.get(i))) return pendiente.mods.remove(i);
        return null;
    }

    boolean hayPalabras() {
        if (enCurva) return !palabras.isEmpty();
        if (pendiente != null)
            for (String m : pendiente.mods) if (!automatica(m)) return true;
        return false;
    }

    /** Pide una palabra para la curva que viene. */
    void paraLaSiguiente(String palabra) { if (!proxima.contains(palabra)) proxima.add(palabra); }

    /** Fija la nota de la curva en curso a mano. */
    boolean ponerGrado(String grado) {
        // ajuste is zeroed so vista() gives the uncorrected grade. Computed "4" (2) with wanted
        // "2" (4) gives ajuste 2.
        if (!enCurva || posicion(grado) < 0) return false;
        ajuste = 0;
        Nota actual = vista();
        ajuste = posicion(grado) - posicion(actual.grado);
        return true;
    }

    /**
     * Corrige la nota 'd' pasos por la escala: la de la nota en espera o, en curva, la de la vista().
     * @return la nota resultante, o null si no hay curva ni espera.
     */
    String ajustar(int d) {
        // A held note is changed directly and learned from at once; at either end of the scale the
        // grade stays and nothing is learned.
        if (!enCurva && pendiente != null) {
            int c = posicion(pendiente.grado);
            int nc = Math.max(0, Math.min(ORDEN.length - 1, c + d));
            if (c < 0 || nc == c) return pendiente.grado;
            pendiente.grado = ORDEN[nc];
            pendiente.corregida = true;
            aprender(pendiente.entrada, pendiente.grado); // la correccion ajusta los limites
            return ORDEN[nc];
        }
        if (!enCurva) return null;
        Nota n = vista();
        int c = posicion(n.grado);
        int nc = Math.max(0, Math.min(ORDEN.length - 1, c + d));
        if (c < 0 || nc == c) return n.grado;
        // During a curve the steps pile up in ajuste; vista() applies them, and acabar() does the
        // learning.
        ajuste += nc - c;
        return ORDEN[nc];
    }

    /**
     * CIERRA / ABRE comparando la mediana del radio en el primer tercio de la curva
     * con la del ultimo tercio.
     */
    private String cambioG(Nota n) {
        // Needs 8 samples covering at least 30 m between the first and the last.
        if (radios.size() < 8) return null;
        double cIni = radios.get(0)[0], cFin = radios.get(radios.size() - 1)[0];
        double largo = cFin - cIni;
        if (largo < 30) return null; // curva demasiado corta para dividirla
        List<Double> tercioIni = new ArrayList<>(), tercioFin = new ArrayList<>();
        for (double[] r : radios) {
            // Thirds are by distance: samples spanning 30..90 m use at most 50 and at least 70,
            // and the middle is ignored.
            if (r[0] <= cIni + largo / 3) tercioIni.add(r[1]);      // primer tercio
            else if (r[0] >= cFin - largo / 3) tercioFin.add(r[1]); // ultimo tercio
        }
        if (tercioIni.size() < 3 || tercioFin.size() < 3) return null;
        double rIni = mediana(tercioIni), rFin = mediana(tercioFin);
        n.rIni = rIni;
        n.rFin = rFin;
        if (rFin <= CIERRA_SI * rIni) return "CIERRA";
        if (rFin >= ABRE_SI * rIni) return "ABRE";
        return null;
    }

    private static double mediana(List<Double> v) {
        Collections.sort(v);
        // Sorts the list in place; for even sizes it takes the upper middle value (index 2 of 4).
        return v.get(v.size() / 2);
    }

    /** Radio (m) -> nota. */
    static String gradoRadio(double r) {
        // Fixed thresholds independent of RADIO_CORTE: 70 m gives "4".
        return r >= 150 ? "6" : r >= 100 ? "5" : r >= 65 ? "4"
                : r >= 40 ? "3" : r >= 25 ? "2" : r >= 15 ? "1" : "HORQ";
    }

    /** g maximo de la curva actual. */
    double gMax() { return gMax; }

    boolean enCurva() { return enCurva; }

    /** ¿Hay curva en curso o nota en espera? */
    boolean conCurva() { return enCurva || pendiente != null; }

    /**
     * -1 for any label outside ORDEN, null included.
     */
    static int posicion(String grado) {
        for (int i = 0; i < ORDEN.length; i++) if (ORDEN[i].equals(grado)) return i;
        return -1;
    }

    /**
     * Ajusta los limites aprendidos para que esta entrada diera la nota indicada.
     * @return false si la nota no existe.
     */
    boolean aprender(int entrada, String propuesto) {
        int p = posicion(propuesto);
        int v = p + 1;
        // v < 1 only when posicion gave -1.
        if (v < 1) return false;
        // The first correction copies lim, so lim itself is never changed.
        if (apr == null) apr = lim.clone();
        int[] L = apr;
        // For p=2, entrada 50 and L[2]=55, L[2] becomes max(L[1]+5, 45). L[0] is never changed.
        if (p >= 1 && entrada < L[p]) L[p] = Math.max(L[p - 1] + 5, entrada - 5); // baja el limite inferior
        if (v < L.length && entrada >= L[v]) L[v] = entrada + 5;                 // sube el limite superior
        // Afterwards every limit is at least 5 above the one before it, which may push later
        // limits upward.
        for (int i = 1; i < L.length; i++) // limites siempre crecientes
            if (L[i] <= L[i - 1]) L[i] = L[i - 1] + 5;
        return true;
    }

    /**
     * Returns the live learned array, null until the first correction.
     */
    int[] aprendidos() { return apr; }
    int[] limites() { return lim; }

}
