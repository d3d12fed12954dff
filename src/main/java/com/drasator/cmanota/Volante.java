/*
 * Reads the phone's own rotation as a steering-wheel angle, acting as a SensorEventListener for
 * the gyroscope, gravity (or accelerometer) and linear acceleration. Gravity gives an absolute
 * tilt, and the gyroscope integrates fast changes after the car's own yaw is removed. The two are
 * blended when the car is barely turning. Calls to gps mark long straights, during which a slow
 * offset pulls the reading back toward the zero. empezar and parar register and unregister the
 * sensors, and gravity-only or gyroscope events report grados() to the Oyente. enRecta, which gps
 * writes, is volatile.
 */
package com.drasator.cmanota;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

/** Ángulo del volante a partir del giroscopio y la gravedad del
 *  teléfono, con un ajuste automático en recta según el GPS y la
 *  aceleración lateral y longitudinal. */
final class Volante implements SensorEventListener {

    interface Oyente {
        /** Ángulo del volante en grados y hora en ms. */
        void giro(double volanteGrados, long tMs);
    }

    // Límites del ajuste automático en recta
    static final double AJUSTE_MAX = 90;
    /**
     * A straight counts only after RECTA_MS of the heading changing by less than RECTA_GRADOS_SEG
     * degrees per second.
     */
    static final long RECTA_MS = 2500;
    static final double RECTA_GRADOS_SEG = 1.5;
    /**
     * Time constants in seconds. Each sample moves a blend by 1−exp(−dt/τ) of the gap, so the rate
     * does not depend on the sampling rate. With τ = 2 and dt = 0.01 s, each step covers about
     * 0.5% of the gap.
     */
    static final double TAU_GRAVEDAD = 2.0;
    static final double TAU_RECTA = 3.0;

    private final SensorManager sensorManager;
    private final Sensor giro, gravedad, aceleracion;
    private final WindowManager windowManager;
    private final Oyente oyente;
    private final boolean invertir;   // sentido de giro invertido (Ajustes)

    /**
     * angulo is the raw integrated angle, cero the reference, and ajusteRecta the straight-line
     * offset; grados() subtracts both from angulo.
     */
    private double angulo, cero, ajusteRecta;   // en grados
    /**
     * rCoche is the filtered car yaw rate in rad/s. ux, uy and uz form the unit gravity vector in
     * phone axes.
     */
    private double rCoche, ux, uy, uz;
    private boolean hayU;                        // dirección de gravedad conocida
    private double gLat, gLon;                   // en g (suavizado)
    private long tRectaDesde, tRumboAnt;
    private boolean fija;                        // rotación fija: no se vigila el giro de pantalla
    private double ceroManual = Double.NaN;      // "punto muerto" — NaN: sin tocar todavía
    private float rumboAnt = Float.NaN;
    private volatile boolean enRecta;

    /**
     * gravAcum is the gravity angle unwrapped across ±180°, so it can pass a full turn. gravUlt is
     * the last raw value, used for the unwrapping.
     */
    private double gravAcum, gravUlt;
    private boolean hayGrav, iniciado;

    private int rotUlt = -1;     // última rotación de pantalla vista
    /**
     * Timestamp of the last gyroscope event in ns; 0 means there has been none since empezar.
     */
    private long tUlt;

    Volante(Context c, Oyente oyente) {
        sensorManager = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
        giro  = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        Sensor grav = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        // Without a gravity sensor, the accelerometer is used, and its values include motion as
        // well as gravity.
        gravedad = grav != null ? grav : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        aceleracion = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        this.oyente = oyente;
        // Inversion is read once here, so a later change to the setting needs a new Volante.
        invertir = Ajustes.invertir(c);
        windowManager = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
    }

    /** Fija la rotación de pantalla actual. */
    void fijar() { fija = true; rotUlt = rotacion(); }
    boolean tieneGiroscopio() { return giro != null; }

    void empezar() {
        // Resets gyroscope timing and gravity start-up so integration begins fresh. cero,
        // ceroManual and ajusteRecta are kept. The gyroscope runs at the fastest rate for
        // integration accuracy; the other sensors run at game rate.
        tUlt = 0; hayGrav = false; iniciado = false;
        if (giro != null) sensorManager.registerListener(this, giro, SensorManager.SENSOR_DELAY_FASTEST);
        if (gravedad != null) sensorManager.registerListener(this, gravedad, SensorManager.SENSOR_DELAY_GAME);
        if (aceleracion != null) sensorManager.registerListener(this, aceleracion, SensorManager.SENSOR_DELAY_GAME);
    }
    void parar() { sensorManager.unregisterListener(this); }

    /**
     * Returns the manual zero if one has been set, otherwise 0. It is used when tracking restarts.
     */
    private double cero() { return Double.isNaN(ceroManual) ? 0 : ceroManual; }
    /** Posición actual = punto muerto. */
    void ponerCero() { ceroManual = cero = angulo; ajusteRecta = 0; }
    /** Ángulo calibrado y, si procede, invertido. */
    double grados() { return (angulo - cero - ajusteRecta) * (invertir ? -1 : 1); }

    /** Llamado por el GPS: detecta si se va en recta (rumbo casi
     *  constante a más de 8,3 m/s durante RECTA_MS) para el ajuste
     *  automático. */
    void gps(float rumbo, float velocidad) {
        // Wall-clock milliseconds, the same clock onSensorChanged passes to the Oyente.
        long t = System.currentTimeMillis();
        boolean recta = false;
        // A heading rate needs two fixes above 8.3 m/s (about 30 km/h) with increasing times.
        // Otherwise recta stays false and the timer restarts.
        if (!Float.isNaN(rumbo) && velocidad > 8.3f && !Float.isNaN(rumboAnt) && t > tRumboAnt) {
            double d = rumbo - rumboAnt;
            while (d > 180) d -= 360;
            while (d < -180) d += 360;
            // The difference is wrapped into [−180, 180], so headings of 359 then 1 give 2°, not
            // −358°. A change of 2° over 1 s is 2°/s, which is above 1.5, so it is not a straight.
            recta = Math.abs(d) / ((t - tRumboAnt) / 1000.0) < RECTA_GRADOS_SEG;
        }
        if (recta) { if (tRectaDesde == 0) tRectaDesde = t; }
        else tRectaDesde = 0;
        // Any fix that is not straight resets tRectaDesde, so RECTA_MS must pass without a break.
        enRecta = tRectaDesde != 0 && t - tRectaDesde >= RECTA_MS;
        // Below 8.3 m/s the previous heading is cleared, so the next fast fix never compares
        // against a stale one.
        if (velocidad > 8.3f) { rumboAnt = rumbo; tRumboAnt = t; } else rumboAnt = Float.NaN;
    }

    /** Desviación que el ajuste en recta está corrigiendo (°). */
    double ajusteRecta() { return ajusteRecta; }

    /** g lateral / longitudinal (suavizadas). */
    double gLateral() { return gLat; }
    double gLongitudinal() { return gLon; }

    private int rotacion() {
        // Any failure to read the display is treated as the natural rotation.
        try { return windowManager.getDefaultDisplay().getRotation(); }
        catch (Exception e) { return Surface.ROTATION_0; }
    }

    /** Pasa un (x, y) del sensor a ejes de pantalla según la rotación. */
    private static double[] aPantalla(float x, float y, int rot) {
        // Rotates the sensor's x and y into the screen's frame. At ROTATION_90, sensor (0, 9.8)
        // becomes (−9.8, 0).
        switch (rot) {
            case Surface.ROTATION_90:  return new double[]{ -y,  x };
            case Surface.ROTATION_180: return new double[]{ -x, -y };
            case Surface.ROTATION_270: return new double[]{  y, -x };
            default:                   return new double[]{  x,  y };
        }
    }

    @Override public void onAccuracyChanged(Sensor s, int a) {}

    @Override public void onSensorChanged(SensorEvent e) {
        // Wall-clock time, used only for the report. Gyroscope integration uses the event
        // timestamps.
        long t = System.currentTimeMillis();

        // Si cambia la rotación de pantalla, se empieza de nuevo.
        if (!fija) {
            int rotNueva = rotacion();
            if (rotNueva != rotUlt) {
                // The first reading (rotUlt −1) only records the rotation. A real change clears
                // gravity, start-up, the manual zero and the offset, because angles from the old
                // frame no longer apply.
                if (rotUlt != -1) {
                    hayGrav = false; iniciado = false;
                    ceroManual = Double.NaN; ajusteRecta = 0;
                }
                rotUlt = rotNueva;
            }
        }
        int rotUlt = this.rotUlt;

        if (e.sensor == aceleracion) {
            // Undoes the inversion to get the wheel angle, then rotates the screen x and y back by
            // it. This projects the acceleration onto the car's lateral axis; at 0° it is just
            // screen x.
            double volanteRad = Math.toRadians(grados() * (invertir ? -1 : 1));
            double[] p = aPantalla(e.values[0], e.values[1], rotUlt);
            double lat = p[0] * Math.cos(volanteRad) + p[1] * Math.sin(volanteRad);
            // El ajuste "invertir" cambia aquí el signo, igual que en el giro.
            double latAjustada = invertir ? -lat : lat;
            // Converted to g with 9.81 and smoothed by 0.15 per sample. Inversion flips the sign
            // so left and right match the wheel.
            gLat += (latAjustada / 9.81 - gLat) * 0.15;
            // The longitudinal value is the sensor's z axis as is, with no rotation.
            gLon += (e.values[2] / 9.81 - gLon) * 0.15;
            return;
        }

        if (e.sensor == gravedad) {
            // The unit vector is updated only above 1 m/s², which avoids dividing by a tiny
            // magnitude.
            double modulo = Math.sqrt(e.values[0]*e.values[0] + e.values[1]*e.values[1] + e.values[2]*e.values[2]);
            if (modulo > 1) { ux = e.values[0]/modulo; uy = e.values[1]/modulo; uz = e.values[2]/modulo; hayU = true; }
            double[] p = aPantalla(e.values[0], e.values[1], rotUlt);
            double gx = p[0], gy = p[1];
            // Below 3 m/s² in the screen plane the phone lies too flat for a reliable tilt, so the
            // event is dropped.
            if (Math.hypot(gx, gy) < 3) return;
            // For gx = gy, atan2 gives 45°, and the negation makes it −45°.
            double valor = -Math.toDegrees(Math.atan2(gx, gy));
            // Unwrapping example: going from 179 to −179 gives d = +2, so gravAcum becomes 181 and
            // keeps counting past half a turn.
            if (!hayGrav) { gravAcum = valor; hayGrav = true; }
            else { double d = valor - gravUlt; while (d > 180) d -= 360; while (d < -180) d += 360; gravAcum += d; }
            gravUlt = valor;
            // The first gravity reading seeds angulo and sets cero from the manual zero, or 0 if
            // there is none.
            if (!iniciado) { angulo = gravAcum; cero = cero(); iniciado = true; }
            // Without a gyroscope, the gravity angle is the reading and is reported right away.
            if (giro == null) { angulo = gravAcum; avisar(t); }
            return;
        }

        // Giroscopio
        if (tUlt != 0) {
            // Converts ns to seconds. Gaps of 0 s or less, or 0.5 s or more, skip integration but
            // still update tUlt.
            double dt = (e.timestamp - tUlt) / 1_000_000_000.0;
            if (dt > 0 && dt < 0.5) {
                double wz = e.values[2];
                if (hayU) {
                    // Se quita el giro que se debe al propio coche.
                    double carretera = giroCoche(e.values[0], e.values[1], ux, uy);
                    // Low-pass filter on the car's yaw with a 60 ms time constant.
                    rCoche += (carretera - rCoche) * (1 - Math.exp(-dt / 0.06));
                    wz = volanteSinCoche(wz, rCoche, uz);
                }
                double dAngulo = Math.toDegrees(wz) * dt;
                // The subtraction sets the sign convention so that gyroscope turns match the
                // gravity angle.
                angulo -= dAngulo;

                // Recta real (GPS): corregir la desviación poco a poco
                if (enRecta && Math.abs(wz) < 0.1) {
                    double err = angulo - cero;
                    ajusteRecta += (err - ajusteRecta) * (1 - Math.exp(-dt / TAU_RECTA));
                    if (ajusteRecta > AJUSTE_MAX) ajusteRecta = AJUSTE_MAX;
                    if (ajusteRecta < -AJUSTE_MAX) ajusteRecta = -AJUSTE_MAX;
                }
                // Con poco giro y poca g lateral, el ángulo se acerca despacio al de la gravedad.
                if (hayGrav && Math.abs(wz) < 0.15 && Math.abs(gLat) < 0.08) {
                    angulo += (gravAcum - angulo) * (1 - Math.exp(-dt / TAU_GRAVEDAD));
                }
            }
        }
        tUlt = e.timestamp;
        // With no gravity reading yet, the first gyroscope event fixes the zero at the current
        // integrated angle.
        if (!iniciado && !hayGrav) { iniciado = true; cero = angulo; }
        avisar(t);
    }

    /** Componente del giro del teléfono debida al coche (rad/s) = lo que
     *  se resta para quedarse con el volante. */
    static double giroCoche(double gx, double gy, double ux, double uy) {
        // Projects the phone's rotation (gx, gy) onto the in-plane part of gravity, divided by
        // that part's squared length. For ux = 0, uy = 1 and gy = 0.3, the result is 0.3 rad/s.
        double denom = ux * ux + uy * uy;
        // Below 0.25, the in-plane part of gravity is under 0.5, meaning gravity lies within 30°
        // of the z axis.
        if (denom < 0.25) return 0;              // teléfono casi plano
        double lambda = (gx * ux + gy * uy) / denom;
        return Math.max(-2.5, Math.min(2.5, lambda));     // tope ±2,5 rad/s
    }

    /** Resta al giro en z la parte que se debe al coche. */
    static double volanteSinCoche(double wz, double rCoche, double uz) {
        // When uz is 0 (screen upright), nothing is removed from wz.
        return wz - rCoche * uz;
    }

    /**
     * Reports the calibrated, possibly inverted angle with the wall-clock time.
     */
    private void avisar(long t) { oyente.giro(grados(), t); }
}
