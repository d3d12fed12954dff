package com.drasator.cmanota;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Lo que hace la mano con la cuenta y los diálogos. */
final class Manos {
    private Manos() {}

    /** Arranca los suplentes y entra como Laura, como hace EntrarActivity. */
    static void entrar(Context c) throws Exception { entrar(c, "laura@drasa.example", "rally2025"); }

    static void entrar(Context c, String usuario, String clave) throws Exception {
        Suplentes.arrancar();
        Cuenta.guardar(c, Cuenta.llamar(c, "entrar",
                new JSONObject().put("usuario", usuario).put("clave", clave), false));
    }

    /** El último diálogo, cuando su título sea ese (esperando a la respuesta del servidor). */
    static AlertDialog dialogo(String titulo) throws Exception {
        Espera.hasta(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() && titulo.equals(String.valueOf(shadowOf(d).getTitle()));
        });
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void pulsar(AlertDialog d, int boton) {
        d.getButton(boton).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Escribe en el campo cuya pista es esa. */
    static void escribir(View v, String pista, String texto) {
        EditText e = campo(v, pista);
        if (e == null) throw new AssertionError("no hay campo «" + pista + "»");
        e.setText(texto);
    }

    static EditText campo(View v, String pista) {
        if (v instanceof EditText && pista.equals(String.valueOf(((EditText) v).getHint()))) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText r = campo(((ViewGroup) v).getChildAt(i), pista);
                if (r != null) return r;
            }
        return null;
    }
}
