/*
 * Links the app to a team account through an 8-character code that is typed, pasted or read from a
 * QR. abrir shows a dialog whose text goes through codigo to be normalized and checked; a valid
 * code goes to enviar. The QR button opens EscanerActivity with the "vincular" extra instead.
 * enviar sends the code on a background thread through Cuenta.llamar and handles the reply on the
 * UI thread. A team-change request asks the user and resends with the confirm flag, success stores
 * the reply with Cuenta.guardar, and alTerminar runs once on every path.
 */
package com.drasator.cmanota;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Vincular la app con la cuenta de CM Manager mediante un código de
 *  8 letras y números, escrito o leído de un QR. */
final class Vincular {
    private Vincular() {}

    /** Código válido de CM Manager: 8 letras y números (p. ej.
     *  MTM5-FBU8), tal cual o con separadores, que se quitan antes de
     *  validar. Devuelve null si no es válido. */
    static String codigo(String t) {
        if (t == null) return null;
        // Locale.ROOT keeps the result independent of the device language. Uppercasing first also
        // lets a lowercase "k=" in a pasted link match the pattern.
        t = t.trim().toUpperCase(Locale.ROOT);
        // Pegar el enlace entero también vale: se toma lo que viene
        // tras "K=", que es el código.
        Matcher en = EN_ENLACE.matcher(t);
        // The link form is checked first. For "...?k=mtm5fbu8", the text contains "?K=MTM5FBU8"
        // and group 1 is returned unchanged.
        if (en.find()) return en.group(1);
        // Drops everything except A–Z and 0–9, so "mtm5-fbu8" becomes MTM5FBU8 and passes.
        // Anything that leaves 7 or 9 characters returns null.
        t = t.replaceAll("[^A-Z0-9]", "");
        return t.matches("[A-Z0-9]{8}") ? t : null;
    }
    /**
     * [?&] requires K= to start a query parameter, and exactly 8 allowed characters must follow
     * it.
     */
    private static final Pattern EN_ENLACE =
            Pattern.compile("[?&]K=([A-Z0-9]{8})");

    /** Diálogo para escribir o pegar el código, o ir a leer el QR. */
    static void abrir(Activity a) {
        LinearLayout f = new LinearLayout(a);
        f.setOrientation(LinearLayout.VERTICAL);
        f.setPadding(Ui.dp(a, 20), Ui.dp(a, 8),
                Ui.dp(a, 20), 0);
        f.addView(Ui.texto(a, "Escribe o pega el código "
                + "que te ha dado el jefe de equipo en CM Manager "
                + "(8 letras y números), o lee su QR.", 14,
                Ui.SUAVE, false));
        EditText ce =
                Ui.campo(a, "Código (p. ej. MTM5-FBU8)", false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(a, 10);
        f.addView(ce, lp);

        new AlertDialog.Builder(a,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
             .setTitle("Vincular con CM Manager")
             .setView(f)
             .setNegativeButton("Cancelar", null)
             .setNeutralButton("Leer el QR", (d, w) -> a.startActivity(
                     new Intent(a, EscanerActivity.class)
                             .putExtra("vincular", true)))
             .setPositiveButton("Vincular", (d, w) -> {
                 // The code is checked only when Vincular is tapped. The dialog has already
                 // closed, so a bad code shows a separate notice and the user must open the dialog
                 // again. No callback is passed on.
                 String c = codigo(ce.getText().toString());
                 if (c == null) {
                     Ui.aviso(a, "Código no válido", "Son 8 "
                             + "letras y números (sin O ni I). Puedes "
                             + "pegar también el enlace entero.");
                 } else enviar(a, c, null);
             })
             .show();
    }

    /** Manda la llave al servidor y guarda lo que devuelve; al terminar,
     *  avisa del resultado y llama a alTerminar. */
    static void enviar(Activity a, String k, Runnable alTerminar) {
        // A first attempt, without confirming a team change.
        enviar(a, k, false, alTerminar);
    }

    static void enviar(Activity a, String k, boolean confirmar, Runnable alTerminar) {
        // The network call runs on a new thread named "vincular". The reply is handled through
        // runOnUiThread because dialogs and toasts must be shown on the UI thread.
        new Thread(() -> {
            JSONObject body = new JSONObject();
            // put's checked JSONException is caught and ignored. The keys are literals, so the
            // body is always built.
            try { body.put("llave", k);
                  // Tras avisar del cambio de equipo y confirmarlo, se
                  // repite con este interruptor.
                  if (confirmar) body.put("confirmar", true); }
            catch (Exception ignorar) {}
            JSONObject res = Cuenta.llamar(a, "vincular", body, true);
            a.runOnUiThread(() -> {
                // A failed reply flagged confirmar asks yes or no, using the server's error text
                // or a message built from equipo_actual. The !confirmar check means a second such
                // reply, after confirming, falls through to the error notice instead of asking
                // again.
                if (!res.optBoolean("ok") && res.optBoolean("confirmar")
                        && !confirmar) {
                    String aviso = res.optString("error",
                            "Ya estás en el equipo «"
                                + res.optString("equipo_actual")
                                + "»: se te quitará de ese equipo.");
                    new AlertDialog.Builder(a,
                            android.R.style.Theme_DeviceDefault_Dialog_Alert)
                     .setTitle("¿Cambiar de equipo?")
                     .setMessage(aviso)
                     .setNegativeButton("No", (d, w) -> {
                           if (alTerminar != null) alTerminar.run();
                     })
                     .setPositiveButton("Sí, cambiar de equipo",
                         (d, w) -> enviar(a, k, true, alTerminar))
                     .setCancelable(false)
                     .show();
                    // Returning here skips alTerminar for now. It runs later, either from "No" or
                    // at the end of the resent call.
                    return;
                }
                if (res.optBoolean("ok")) {
                    Cuenta.guardar(a, res);
                    JSONObject v = res.optJSONObject("vinculada");
                    // Without vinculada, a plain message is shown. With it, the team is joined to
                    // the role and car (if not empty) with " · ". For example, equipo A, an empty
                    // rol and coche 12 give "Vinculada · Equipo A · 12". An extra paragraph is
                    // added when the reply's equipo is null or not an object.
                    String detalle = v == null ? "Ya estás dentro con tu cuenta de CM Manager."
                            : "Vinculada · Equipo " + v.optString("equipo")
                                + (v.optString("rol").isEmpty() ? "" : " · " + v.optString("rol"))
                                + (v.optString("coche").isEmpty() ? "" : " · " + v.optString("coche"))
                                + (!res.isNull("equipo") && res.optJSONObject("equipo") != null
                                    ? "" : "\n\nEsta app no está entre las que ha elegido el jefe de equipo: la cuenta funciona, pero sin los rallies del equipo.");
                    // Desde la pantalla de entrada se pasa directo a la principal.
                    if (a instanceof EntrarActivity) {
                        Toast.makeText(a, detalle, Toast.LENGTH_LONG).show();
                        a.startActivity(new Intent(a, MainActivity.class));
                        a.finish();
                    } else {
                        Ui.aviso(a, "Vinculada", detalle);
                    }
                } else {
                    Ui.aviso(a, "No se ha podido vincular",
                            res.optString("error",
                                    "Revisa el código y la conexión."));
                }
                // Runs after success and after errors alike.
                if (alTerminar != null) alTerminar.run();
            });
        }, "vincular").start();
    }
}
