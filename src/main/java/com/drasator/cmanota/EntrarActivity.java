/*
 * The sign-in screen and the app's launcher. A device already signed in goes straight on to
 * MainActivity, checked on create and again on resume, because a link made from the QR screen
 * signs in without passing through here. Otherwise the screen asks for the user and the password
 * and sends them with the "entrar" action on a worker thread behind the loading overlay; a good
 * reply is stored with Cuenta.guardar. A CM Manager link code signs a person in as well, through
 * Vincular, which then opens MainActivity itself.
 */
package com.drasator.cmanota;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.json.JSONObject;

/** Entrada con la cuenta de CM (la misma de CM Manager) o con un código de vinculación. */
public class EntrarActivity extends Activity {

    private EditText usuario, clave;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        Obligatoria.iniciar(this);
        if (yaDentro()) return;
        LinearLayout[] p = Ui.armazon(this);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo_cm);
        logo.setAdjustViewBounds(true);
        p[0].addView(logo, new LinearLayout.LayoutParams(Ui.dp(this, 96), LinearLayout.LayoutParams.WRAP_CONTENT));
        p[0].addView(Ui.hueco(this, 18));
        p[0].addView(Ui.texto(this, "Tu cuenta de CM", 24, 0xFFEEF1F4, true));
        p[0].addView(Ui.texto(this,
                "La misma para todas las apps de CM y para CM Manager.", 13, 0xFF9AA3AD, false));
        p[0].addView(Ui.hueco(this, 18));
        usuario = Ui.campo(this, "Email o teléfono", false);
        p[0].addView(usuario);
        p[0].addView(Ui.hueco(this, 10));
        EditText[] c = new EditText[1];
        p[0].addView(Ui.campoClave(this, c));
        clave = c[0];
        p[0].addView(Ui.hueco(this, 28));
        p[0].addView(Ui.texto(this, "¿Te ha dado un código o un QR el jefe de equipo?", 13, 0xFF9AA3AD, false));
        p[0].addView(Ui.hueco(this, 8));
        Button vincular = Ui.boton(this, "Vincular con CM Manager", false);
        vincular.setOnClickListener(v -> Vincular.abrir(this));
        p[0].addView(vincular, new LinearLayout.LayoutParams(-1, -2));
        Button entrar = Ui.boton(this, "Entrar", true);
        entrar.setOnClickListener(v -> entrar());
        Ui.ponAbajo(p[1], entrar, 1f);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isFinishing()) yaDentro();
    }

    /** Con la sesión ya abierta pasa a la principal y cierra esta. */
    private boolean yaDentro() {
        if (!Cuenta.dentro(this)) return false;
        startActivity(new Intent(this, MainActivity.class));
        finish();
        return true;
    }

    private void entrar() {
        String u = usuario.getText().toString().trim(), k = clave.getText().toString();
        if (u.isEmpty() || k.isEmpty()) {
            Ui.aviso(this, "Faltan datos", "Escribe tu email o teléfono y tu contraseña.");
            return;
        }
        Cargando c = Cargando.poner(this, "Entrando");
        new Thread(() -> {
            JSONObject body = new JSONObject();
            try { body.put("usuario", u).put("clave", k); } catch (Exception ignorar) {}
            JSONObject r = Cuenta.llamar(this, "entrar", body, false);
            runOnUiThread(() -> {
                Cargando.quitar(c);
                if (isFinishing()) return;
                if (r.optBoolean("ok")) {
                    Cuenta.guardar(this, r);
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                } else {
                    Ui.aviso(this, "No se ha podido entrar", r.optString("error", "Revisa los datos y la conexión."));
                }
            });
        }, "entrar").start();
    }
}
