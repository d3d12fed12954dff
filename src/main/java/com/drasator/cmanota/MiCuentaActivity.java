/*
 * Shows and edits the user's account from a server reply. cargar asks for the "cuenta" action and
 * stores the account, the team links and the province list. pintar then rebuilds the whole body
 * from those three fields. Every server action goes through llamar, which runs the request on a
 * background thread. On the UI thread it runs the callback only when the reply has ok set, and
 * shows the error text otherwise. Saving, changing the password, changing a contact with a code
 * and unlinking from a team each send one action, then update the stored fields and repaint.
 */
package com.drasator.cmanota;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "Mi cuenta" — la MISMA cuenta que cualquier app de CM y que CM Manager.
 *
 * Permite: ver/editar datos, cambiar la contraseña, hacer verificar uno
 * NUEVO de contacto (SMS/email), ver a qué equipos estás vinculado y
 * desvincularte, y vincular con un código de CM Manager.
 */
public class MiCuentaActivity extends Activity {

    /**
     * Content container taken from the first layout returned by Ui.armazon; pintar clears and
     * refills it on every repaint.
     */
    private LinearLayout cuerpo;
    /**
     * Stays null until the first successful load; while it is null, guardar does nothing, pintar
     * shows only the header and onResume does not reload.
     */
    private JSONObject cuenta;
    /**
     * Team links as sent by the server; each entry is read for equipo, rol_txt or rol, coche,
     * activa and miembro_id.
     */
    private JSONArray vinculaciones;
    /**
     * Province names for the picker; when null or empty, the province field stays a plain text
     * field.
     */
    private JSONArray provincias;

    /**
     * CLAVES, NOMBRES and campos are parallel: index i pairs a JSON key with its label and its
     * input field, so all three must keep the same order and length.
     */
    private static final String[] CLAVES = {"nombre", "apellidos", "direccion", "cp", "poblacion", "provincia"};
    private static final String[] NOMBRES = {"Nombre", "Apellidos", "Dirección", "Código postal", "Población", "Provincia"};
    private final EditText[] campos = new EditText[6];

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        Obligatoria.iniciar(this);
        // p[0] receives the screen content and p[1] is the bottom bar, where both buttons are
        // added with the same weight of 1.
        LinearLayout[] p = Ui.armazon(this);
        cuerpo = p[0];
        Button atras = Ui.boton(this, "Atrás", false);
        atras.setOnClickListener(v -> finish());
        Ui.ponAbajo(p[1], atras, 1f);
        Button guardar = Ui.boton(this, "Guardar", true);
        guardar.setOnClickListener(v -> guardar());
        Ui.ponAbajo(p[1], guardar, 1f);
        cuerpo.addView(Ui.texto(this, "Mi cuenta", 24, 0xFFEEF1F4, true));
        // Placeholder shown until the first reply arrives; pintar removes it when it clears the
        // body.
        cuerpo.addView(Ui.texto(this, "Cargando…", 14, 0xFF9AA3AD, false));
        cargar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads only after a first load has succeeded, so the first resume right after onCreate
        // sends no second request; returning from another screen refreshes the data. If the first
        // load failed, later resumes do not retry.
        if (cuenta != null) cargar();
    }

    /** Pide la cuenta al servidor y repinta. */
    private void cargar() {
        // Missing keys leave the matching field null, and pintar handles each null case.
        llamar("cuenta", new JSONObject(), r -> {
            cuenta = r.optJSONObject("cuenta");
            vinculaciones = r.optJSONArray("vinculaciones");
            provincias = r.optJSONArray("provincias");
            pintar();
        });
    }

    /** Llamada en un hilo; al volver, si ha ido bien, entrega la respuesta. */
    interface Respuesta { void ok(JSONObject r); }
    /**
     * The thread is named after the action. A reply without ok counts as failure. The callback is
     * skipped if the activity is finishing, so views of a closing screen are never touched.
     */
    private void llamar(String accion, JSONObject datos, Respuesta r) {
        new Thread(() -> {
            JSONObject res = Cuenta.llamar(this, accion, datos, true);
            runOnUiThread(() -> {
                if (isFinishing()) return;
                if (res.optBoolean("ok")) r.ok(res);
                else Ui.aviso(this, "No se ha podido", res.optString("error", "Revisa la conexión."));
            });
        }, accion).start();
    }

    private void pintar() {
        // Rebuilds everything from scratch, so any unsaved text typed into the fields is replaced
        // by the stored account values.
        cuerpo.removeAllViews();
        cuerpo.addView(Ui.texto(this, "Mi cuenta", 24, 0xFFEEF1F4, true));
        cuerpo.addView(Ui.texto(this,
            "La misma cuenta vale para todas las apps de CM y para CM Manager.", 13, 0xFF9AA3AD, false));
        if (cuenta == null) return;

        // --- Datos ---
        cuerpo.addView(Ui.etiqueta(this, "Datos"));
        LinearLayout d = Ui.bloque(this);
        d.setPadding(Ui.dp(this, 14), Ui.dp(this, 6), Ui.dp(this, 14), Ui.dp(this, 10));
        for (int i = 0; i < CLAVES.length; i++) {
            TextView t = Ui.texto(this, NOMBRES[i], 12, 0xFF9AA3AD, false);
            t.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 2));
            d.addView(t);
            // campos is refilled on each repaint, so guardar always reads the fields currently on
            // screen.
            campos[i] = Ui.campo(this, NOMBRES[i], false);
            campos[i].setText(cuenta.optString(CLAVES[i]));
            if (CLAVES[i].equals("cp")) campos[i].setInputType(InputType.TYPE_CLASS_NUMBER);
            // With a province list the field cannot take focus or typing; a tap opens the picker
            // instead.
            if (CLAVES[i].equals("provincia") && provincias != null && provincias.length() > 0) {
                campos[i].setFocusable(false);
                // The index is copied into a final variable because the lambda cannot capture the
                // changing loop variable.
                final int idx = i;
                campos[i].setOnClickListener(v -> elegirProvincia(campos[idx]));
            }
            d.addView(campos[i]);
        }
        cuerpo.addView(d);

        // --- Acceso ---
        cuerpo.addView(Ui.etiqueta(this, "Acceso"));
        LinearLayout a = Ui.bloque(this);
        // The check mark is appended only when the server marks the value as verified.
        LinearLayout filaTel = Ui.fila(this,
            "Teléfono  " + cuenta.optString("telefono")
                + (cuenta.optBoolean("telefono_verificado") ? "  ✓" : ""),
            "Cambiar", 0xFFFF7A70);
        filaTel.setOnClickListener(v -> cambiarContacto("telefono"));
        a.addView(filaTel);
        a.addView(Ui.raya(this));
        LinearLayout filaMail = Ui.fila(this,
            "Email  " + cuenta.optString("email") + (cuenta.optBoolean("email_verificado") ? "  ✓" : ""),
            "Cambiar", 0xFFFF7A70);
        filaMail.setOnClickListener(v -> cambiarContacto("email"));
        a.addView(filaMail);
        a.addView(Ui.raya(this));
        LinearLayout filaPass = Ui.fila(this, "Contraseña", "Cambiar", 0xFFFF7A70);
        filaPass.setOnClickListener(v -> cambiarClave());
        a.addView(filaPass);
        cuerpo.addView(a);

        // --- Equipos vinculados ---
        cuerpo.addView(Ui.etiqueta(this, "Equipos"));
        LinearLayout eq = Ui.bloque(this);
        // The null test sits in the loop condition, so a missing list draws no rows and leads to
        // the "Sin equipo" row below.
        for (int i = 0; vinculaciones != null && i < vinculaciones.length(); i++) {
            JSONObject v = vinculaciones.optJSONObject(i);
            if (i > 0) eq.addView(Ui.raya(this));
            StringBuilder txt = new StringBuilder(v.optString("equipo"));
            // rol_txt is preferred over rol; if both are missing, the role part is left out.
            String rol = v.optString("rol_txt", v.optString("rol"));
            if (!rol.isEmpty()) txt.append(" · ").append(rol);
            if (!v.optString("coche").isEmpty()) txt.append(" · ").append(v.optString("coche"));
            // activa defaults to true, so only an explicit false adds the deactivated note.
            if (!v.optBoolean("activa", true)) txt.append(" · desactivada");
            LinearLayout fila = Ui.fila(this, txt.toString(), "Desvincular", 0xFFFF7A70);
            // The id and name are copied per row so each dialog unlinks and names its own team.
            final int miembroId = v.optInt("miembro_id");
            final String equipo = v.optString("equipo");
            fila.setOnClickListener(vv -> new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("¿Desvincularte de «" + equipo + "»?")
                .setMessage("Tu cuenta sigue funcionando, pero sin los rallies de ese equipo.")
                .setNegativeButton("No", null)
                .setPositiveButton("Desvincular", (dd, i2) -> {
                    JSONObject dat = new JSONObject();
                    try { dat.put("miembro_id", miembroId); } catch (Exception ignorar) { }
                    llamar("desvincular", dat, rr -> {
                        // Only the links are replaced from the reply; the stored account stays as
                        // it was before repainting.
                        vinculaciones = rr.optJSONArray("vinculaciones");
                        pintar();
                    });
                }).show());
            eq.addView(fila);
        }
        if (vinculaciones == null || vinculaciones.length() == 0) {
            eq.addView(Ui.fila(this, "Sin equipo", null, 0));
        }
        // The link-with-code row is always added, whether or not the user has teams.
        eq.addView(Ui.raya(this));
        LinearLayout vinc = Ui.fila(this, "Vincular con CM Manager (código del jefe de equipo)", "›", 0xFF9AA3AD);
        vinc.setOnClickListener(v -> Vincular.abrir(this));
        eq.addView(vinc);
        cuerpo.addView(eq);
    }

    /** Selector de provincia (de las del servidor). */
    private void elegirProvincia(EditText donde) {
        // Only reached when provincias is non-empty, because pintar attaches this listener only in
        // that case.
        int n = provincias.length();
        String[] lista = new String[n];
        for (int i = 0; i < n; i++) lista[i] = provincias.optString(i);
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Provincia")
            .setItems(lista, (d, which) -> donde.setText(lista[which]))
            .show();
    }

    private void guardar() {
        if (cuenta == null) return;
        JSONObject datos = new JSONObject();
        try {
            // Reads the six fields in CLAVES order and trims them, so a name of only spaces counts
            // as empty in the check below.
            for (int i = 0; i < CLAVES.length; i++) datos.put(CLAVES[i], campos[i].getText().toString().trim());
        } catch (Exception ignorar) { }
        if (datos.optString("nombre").isEmpty()) {
            Ui.aviso(this, "Falta el nombre", "Escribe tu nombre."); return;
        }
        llamar("cuenta_guardar", datos, r -> {
            // Keeps the old account if the reply carries none, then repaints with it.
            if (r.optJSONObject("cuenta") != null) cuenta = r.optJSONObject("cuenta");
            Toast.makeText(this, "Guardado", Toast.LENGTH_SHORT).show();
            pintar();
        });
    }

    private void cambiarClave() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this, 20), Ui.dp(this, 8),
                       Ui.dp(this, 20), 0);
        EditText vieja = Ui.campo(this, "Contraseña actual", true);
        EditText nueva = Ui.campo(this, "Contraseña nueva (6 o más)", true);
        box.addView(vieja);
        LinearLayout.LayoutParams pn = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pn.topMargin = Ui.dp(this, 8);
        box.addView(nueva, pn);
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Cambiar la contraseña")
            .setView(box)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Cambiar", (d, w) -> {
                // Only the new password's length is checked here: with 5 characters a notice
                // appears and nothing is sent. The current password is left to the server.
                if (nueva.getText().length() < 6) {
                    Ui.aviso(this, "Contraseña corta", "Tiene que tener 6 caracteres o más."); return;
                }
                JSONObject dat = new JSONObject();
                // Passwords are sent untrimmed, unlike the other fields, so spaces count as
                // characters.
                try { dat.put("actual", vieja.getText().toString()).put("nueva", nueva.getText().toString()); }
                catch (Exception ignorar) { }
                llamar("clave_cambiar", dat, r -> Ui.aviso(this, "Hecho",
                    "Contraseña cambiada. Vale ya en todas las apps de CM."));
            }).show();
    }

    private void cambiarContacto(String tipo) {
        // Any tipo other than "telefono" is treated as email.
        boolean tel = tipo.equals("telefono");
        EditText nuevo = Ui.campo(this, tel ? "Teléfono móvil nuevo" : "Email nuevo", false);
        nuevo.setInputType(tel ? InputType.TYPE_CLASS_PHONE
            : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS));
        LinearLayout box = new LinearLayout(this);
        box.setPadding(Ui.dp(this, 20), Ui.dp(this, 8),
                       Ui.dp(this, 20), 0);
        box.addView(nuevo, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(tel ? "Cambiar el teléfono" : "Cambiar el email")
            .setView(box)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Mandar código", (d, w) -> {
                JSONObject dat = new JSONObject();
                try { dat.put("tipo", tipo).put("valor", nuevo.getText().toString().trim()); }
                catch (Exception ignorar) { }
                llamar("contacto_cambiar", dat, r -> {
                    // envio tells how the code was sent. "limite", "sin_sms" and "error" stop with
                    // a notice; any other value, including a missing one, moves on to asking for
                    // the code.
                    String envio = r.optString("envio");
                    if (envio.equals("limite")) {
                        Ui.aviso(this, "Demasiados intentos", "Espera un rato y vuelve a probar."); return;
                    }
                    if (envio.equals("sin_sms") || envio.equals("error")) {
                        Ui.aviso(this, "No se ha podido mandar el código",
                            "Prueba otra vez en un rato."); return;
                    }
                    pedirCodigo(tipo, tel
                        ? "Te hemos mandado un SMS con un código al teléfono nuevo."
                        : "Te hemos mandado un código al email nuevo.");
                });
            }).show();
    }

    private void pedirCodigo(String tipo, String mensaje) {
        EditText codigo = Ui.campo(this, "Código", false);
        codigo.setInputType(InputType.TYPE_CLASS_NUMBER);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this, 20), Ui.dp(this, 8),
                       Ui.dp(this, 20), 0);
        box.addView(Ui.texto(this, mensaje, 14, 0xFFC4C9D1, false));
        LinearLayout.LayoutParams pc = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pc.topMargin = Ui.dp(this, 8);
        box.addView(codigo, pc);
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Código")
            .setView(box)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Comprobar", (d, w) -> {
                JSONObject dat = new JSONObject();
                try { dat.put("tipo", tipo).put("codigo", codigo.getText().toString().trim()); }
                catch (Exception ignorar) { }
                llamar("contacto_codigo", dat, r -> {
                    // The account in the reply replaces the stored one, so the repaint shows the
                    // new value and its check mark.
                    if (r.optJSONObject("cuenta") != null) cuenta = r.optJSONObject("cuenta");
                    Ui.aviso(this, "Hecho", tipo.equals("telefono")
                        ? "Teléfono cambiado y comprobado."
                        : "Email cambiado y comprobado.");
                    pintar();
                });
            }).show();
    }
}
