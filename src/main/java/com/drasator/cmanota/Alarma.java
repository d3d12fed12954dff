/*
 * Builds short looping alarm tones as 16-bit mono PCM at 44100 Hz and plays them through one
 * shared static AudioTrack. ciclo picks a recipe by index; most are built by trozos from tone and
 * silence segments, and the siren is a one-second sweep. sonar always stops the current track
 * before starting a new one, and both it and parar lock the class, so only one tone plays at a
 * time.
 */
package com.drasator.cmanota;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

final class Alarma {

    /**
     * Indices here match the cases in ciclo and the values stored by Ajustes.alarma and
     * Ajustes.alarmaAviso.
     */
    static final String[] NOMBRES = {"Pitido", "Doble pitido", "Sirena", "Bocina",
            "Rally (tres tonos)", "Zumbador"};
    private static final int HZ = 44100;
    /**
     * Holds the track that is playing now, or null when nothing is playing or creation failed.
     */
    private static AudioTrack pista;

    private Alarma() {
    }

    /** Tramos {frecuencia, segundos}; frecuencia 0 = silencio. */
    private static short[] trozos(double[][] partes, boolean cuadrada) {
        int total = 0;
        // Each segment gets seconds × 44100 samples, truncated: 0.15 s gives 6615 samples.
        for (double[] q : partes) total += (int) (q[1] * HZ);
        short[] out = new short[total];
        int o = 0;
        for (double[] q : partes) {
            int n = (int) (q[1] * HZ);
            // The fade is a quarter of the segment, capped at 220 samples (about 5 ms), to avoid
            // clicks at the edges.
            int fundido = Math.min(n / 4, 220);
            for (int i = 0; i < n; i++, o++) {
                // Silent segments are skipped, but o still advances in the loop header, so those
                // samples stay at the array's default of zero.
                if (q[0] == 0) continue;
                double v = Math.sin(2 * Math.PI * q[0] * i / HZ);
                if (cuadrada) v = 0.6 * Math.signum(v);
                // The envelope rises linearly over the first fundido samples and falls over the
                // last; with n = 6615 it reaches 1.0 at sample 220.
                double env = Math.min(1.0, Math.min(i, n - 1 - i) / (double) Math.max(1, fundido));
                out[o] = (short) (v * env * 0.8 * Short.MAX_VALUE);
            }
        }
        return out;
    }

    /** El ciclo de cada melodía, para sonar en bucle. */
    static short[] ciclo(int v) {
        switch (v) {
            case 0: // pitido
                return trozos(new double[][]{{1000, 0.15}, {0, 0.35}}, false);
            case 1: // dos pitidos
                return trozos(new double[][]{{1200, 0.10}, {0, 0.08}, {1200, 0.10}, {0, 0.52}}, false);
            case 2: { // sirena (no corta en el ciclo)
                // One second of audio; the frequency follows a triangle from 600 Hz up to 1200 Hz
                // at the midpoint and back, so the loop joins at the same pitch.
                int n = HZ;
                short[] out = new short[n];
                double fase = 0;
                for (int i = 0; i < n; i++) {
                    double t = (double) i / n;
                    double tri = t < 0.5 ? (t * 2) : (2 - t * 2);
                    // The phase is accumulated instead of computed from i, so the changing
                    // frequency never jumps in phase.
                    fase += 2 * Math.PI * (600 + 600 * tri) / HZ;
                    out[i] = (short) (Math.sin(fase) * 0.8 * Short.MAX_VALUE);
                }
                return out;
            }
            case 3: // bocina
                return trozos(new double[][]{{400, 0.30}, {0, 0.20}}, true);
            case 4: // tres tonos rally
                return trozos(new double[][]{{800, 0.12}, {1000, 0.12}, {1200, 0.12}, {0, 0.40}}, false);
            default: // zumbador
                return trozos(new double[][]{{220, 0.40}, {0, 0.10}}, true);
        }
    }

    /** Para la anterior y empieza el bucle. */
    static synchronized void sonar(int v) {
        parar();
        short[] loop = ciclo(v);
        try {
            // A static track holding one whole cycle; the buffer size is samples × 2 because each
            // sample is 16 bits.
            pista = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(HZ)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setBufferSizeInBytes(loop.length * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC).build();
            pista.write(loop, 0, loop.length);
            // A loop count of -1 repeats the cycle until parar stops it.
            pista.setLoopPoints(0, loop.length, -1);
            pista.play();
        } catch (Exception e) {
            // On any failure pista stays null, so a later parar does nothing.
            pista = null; // sin sonido
        }
    }

    static synchronized void probar(int v) {
        sonar(v);
        // Stops this tone on the main thread after 2000 ms; a tone started since then plays on.
        final AudioTrack prueba = pista;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            synchronized (Alarma.class) { if (pista == prueba) parar(); }
        }, 2000);
    }

    static synchronized void parar() {
        if (pista == null) return;
        try {
            pista.stop();
        } catch (Exception ignorada) {
        }
        pista.release();
        pista = null;
    }

    /** El 85 % del valor, redondeado a múltiplo de 5. */
    static int umbral(int picoMinimo) {
        // Example: 47 × 0.85 = 39.95, divided by 5 is 7.99, which rounds to 8, giving 40.
        return (int) (Math.round(picoMinimo * 0.85 / 5) * 5);
    }
}
