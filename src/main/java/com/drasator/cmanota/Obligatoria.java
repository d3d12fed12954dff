/*
 * Blocks this build when the minimum version reported by the server is newer than the hard-coded
 * "0.9.82". iniciar registers lifecycle callbacks once and keeps the activity in front in delante;
 * each resume redraws the cover, asks the server and restarts the CADA timer. preguntar makes the
 * call on its own thread, recibir stores the answer under "min", and tapar then runs on the main
 * thread to add or remove a full-screen cover on the decor view.
 */
package com.drasator.cmanota;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Bloquea una versión de la app que el servidor ya no admite: se pregunta
 * la versión mínima y, si esta es más vieja, se tapa la pantalla.
 */
final class Obligatoria {

    static final String APP = "anota";

    /**
     * 5 × 60 × 1000 = 300000 ms, which is five minutes.
     */
    static final long CADA_MS = 5 * 60 * 1000;

    /**
     * A fixed view id lets tapar find a cover that is already in place instead of adding a second
     * one.
     */
    private static final int ID_TAPA = 11606650;

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("obligatoria", Context.MODE_PRIVATE);
    }

    private Obligatoria() {}

    /** Sigue la ventana que está delante, la tapa si hace falta y vuelve a
     *  preguntar al servidor cada CADA_MS mientras haya una delante. */
    static void iniciar(Activity a) {
        // The callbacks are registered only on the first call; later calls just redraw the cover
        // and ask the server.
        if (!iniciada) {
            iniciada = true;
            a.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityResumed(Activity x) {
                    delante = x;
                    tapar(x);
                    preguntar(x);
                    // Removing before posting keeps a single pending timer, however many resumes
                    // happen.
                    mainHandler.removeCallbacks(CADA);
                    mainHandler.postDelayed(CADA, CADA_MS);
                }
                public void onActivityPaused(Activity x) {
                    if (delante == x) { delante = null; mainHandler.removeCallbacks(CADA); }
                }
                public void onActivityCreated(Activity x, Bundle b) {}
                public void onActivityStarted(Activity x) {}
                public void onActivityStopped(Activity x) {}
                public void onActivitySaveInstanceState(Activity x, Bundle b) {}
                public void onActivityDestroyed(Activity x) {}
            });
        }
        // The calling activity is covered and the server asked right away, without waiting for a
        // lifecycle callback.
        tapar(a);
        preguntar(a);
    }

    private static boolean iniciada;
    private static boolean preguntando;
    private static Activity delante;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Runnable CADA = new Runnable() {
        public void run() {
            // The timer reschedules itself only while an activity is in front, so it stops once
            // delante is null.
            if (delante != null) { preguntar(delante); mainHandler.postDelayed(this, CADA_MS); }
        }
    };

    /** La versión mínima recibida la última vez; vacía si no hay. */
    static String minima(Context ctx) {
        return prefs(ctx).getString("min", "");
    }

    static boolean bloqueada(Context ctx) {
        String min = minima(ctx);
        // An empty minimum, as before any answer arrives, never blocks. Example: min "0.9.90"
        // compares -1 and blocks; "0.9.82" compares 0 and does not.
        return !min.isEmpty() && comparar("0.9.82", min) < 0;
    }

    /** 1 si a es más nueva, 0 si son la misma, -1 si es más vieja. Por
     *  trozos numéricos, así 0.9.10 es más nueva que 0.9.9. */
    static int comparar(String a, String b) {
        // Splits on runs of non-digits: "1.2-beta3" gives 1, 2, 3. A leading non-digit yields an
        // empty first piece, and empty or missing pieces count as 0, so "1.0" equals "1".
        String[] pa = a.trim().split("[^0-9]+");
        String[] pb = b.trim().split("[^0-9]+");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length && !pa[i].isEmpty() ? Long.parseLong(pa[i]) : 0;
            long y = i < pb.length && !pb[i].isEmpty() ? Long.parseLong(pb[i]) : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    /** Guarda la versión mínima si la respuesta es buena y la trae. */
    static void recibir(Context ctx, JSONObject r) {
        // A failed reply, or one without "version", keeps the stored minimum, so a block survives
        // being offline. An empty version clears it.
        if (r == null || !r.optBoolean("ok") || !r.has("version")) return;
        prefs(ctx).edit().putString("min", r.optString("version", "").trim()).apply();
    }

    /** Pregunta al servidor en hilo aparte; salga bien o mal, vuelve a
     *  mirar la tapa de la ventana de delante. */
    private static void preguntar(Activity a) {
        // Prevents overlapping calls from the resume path and the timer.
        if (preguntando) return;
        preguntando = true;
        Context ctx = a.getApplicationContext();
        new Thread(() -> {
            try {
                recibir(ctx, Cuenta.llamar(ctx, "version_obligatoria",
                    new JSONObject().put("app", APP), false));
            } catch (Exception ignore) {
            } finally {
                // Reset in finally so that one failure does not stop later questions. The cover is
                // then redrawn on the main thread for whichever activity is in front at that
                // moment, not the one that asked.
                preguntando = false;
                mainHandler.post(() -> {
                    Activity d = delante;
                    if (d != null) tapar(d);
                });
            }
        }, "obligatoria").start();
    }

    /** Pone la tapa si la versión está bloqueada y la quita si no. */
    static void tapar(Activity a) {
        if (a == null || a.isFinishing()) return;
        ViewGroup deco = (ViewGroup) a.getWindow().getDecorView();
        View tapa = deco.findViewById(ID_TAPA);
        // A lower minimum in a later answer removes a cover that is already shown.
        if (!bloqueada(a)) {
            if (tapa != null) deco.removeView(tapa);
            return;
        }
        // An existing cover is brought back to the front rather than rebuilt; the recording check
        // below only prevents adding a new one.
        if (tapa != null) { tapa.bringToFront(); return; }
        // No se tapa mientras se está grabando.
        if (a instanceof GrabarActivity && GrabarActivity.grabandoAhora) return;

        // density turns dp into pixels, so 28 dp at density 2 gives 56 px of padding.
        float d = a.getResources().getDisplayMetrics().density;
        FrameLayout tapar = new FrameLayout(a);
        tapar.setId(ID_TAPA);
        tapar.setBackgroundColor(0xFF0D0F12);   // fondo casi negro
        tapar.setClickable(true); tapar.setFocusable(true); // no deja tocar lo de debajo
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = (int) (28 * d);
        col.setPadding(pad, pad, pad, pad);

        TextView li = new TextView(a);
        li.setText("Esta versión ya no se puede usar");
        li.setTextColor(0xFFFFFFFF);
        li.setTextSize(24);
        li.setGravity(Gravity.CENTER);
        li.setTypeface(Typeface.DEFAULT_BOLD);
        col.addView(li);

        TextView read = new TextView(a);
        read.setText("Tienes la 0.9.82 y hace falta la " + minima(a)
            + " o una más nueva. Actualiza para seguir.");
        read.setTextColor(0xFFB8BEC8);
        read.setTextSize(16);
        read.setGravity(Gravity.CENTER);
        read.setPadding(0, (int) (12 * d), 0, (int) (24 * d));
        col.addView(read);

        // El botón busca la versión nueva y la ofrece.
        Button b = new Button(a);
        b.setText("Actualizar");
        b.setAllCaps(false);
        b.setTextSize(18);
        b.setTextColor(0xFFFFFFFF);
        b.setBackgroundColor(0xFFE1251B);
        b.setOnClickListener(v -> {
            b.setText("Buscando la versión nueva…");
            // The callback moves to the UI thread before touching the button, then either offers
            // the update or shows the error toast.
            Actualizador.comprobar(a, true, () -> a.runOnUiThread(() -> {
                b.setText("Actualizar");
                if (Actualizador.hayNueva(a)) Actualizador.ofrecer(a);
                else Toast.makeText(a, "No se pudo bajar la versión nueva. Revisa la conexión.", Toast.LENGTH_LONG).show();
            }));
        });
        col.addView(b, new LinearLayout.LayoutParams((int) (260 * d), (int) (56 * d)));

        tapar.addView(col, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Added straight to the decor view at MATCH_PARENT size, so it lies over the activity's
        // whole content.
        deco.addView(tapar, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Por encima de todo lo demás.
        tapar.setElevation(1000f);
    }
}
