/*
 * The main screen, built on Marco's five tabs. The tab comes from the "pestana" extra, both on
 * create and when Marco reopens this activity with CLEAR_TOP|SINGLE_TOP, and the whole screen is
 * rebuilt by pintar on every resume, tab change and rotation. Inicio shows InicioView with the
 * tablet link's state, Tramos lists the team's stages and the ones stored on the phone, Conexión
 * the link in words, and Ajustes opens the side menu without leaving the tab. It also starts the
 * work nothing else starts: the first search for the tablet, the clean-up and naming of stored
 * stages, and the retries of pending uploads. While in front it is Enlace's listener, so it saves
 * the annotations the co-driver sends.
 */
package com.drasator.cmanota;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pantalla principal: Inicio, Tramos, Conexión y Ajustes (el Medidor va aparte). */
public class MainActivity extends Activity {

    /** Pestaña que se ve; Ajustes no cuenta, porque solo abre el menú lateral. */
    private int tab = Marco.INICIO;
    /** Vistas que sigue el estado del enlace; null si su pestaña no está a la vista. */
    private InicioView inicio;
    private TextView conexion;

    private final Enlace.Oyente oyente = new Enlace.Oyente() {
        @Override public void apunte(JSONObject msg) {
            // With a listener set Enlace no longer saves annotations itself, so they are saved
            // here, off the main thread.
            Context app = getApplicationContext();
            new Thread(() -> Enlace.guardarApunte(app, msg), "apunte").start();
        }
        @Override public void estado() { pintarEstado(); }
    };

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        Obligatoria.iniciar(this);
        ir(getIntent().getIntExtra("pestana", Marco.INICIO));
        // Lo que nadie más arranca: la busca de la tablet y el repaso de los tramos guardados.
        if (!Enlace.unido) Enlace.empezarBusqueda(this);
        Context app = getApplicationContext();
        new Thread(() -> {
            Almacen.limpiarTodos(app);
            Nombres.pendientes(app);
        }, "limpiar").start();
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        setIntent(i);
        ir(i.getIntExtra("pestana", Marco.INICIO));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Enlace.oyente(oyente);
        pintar();
        Lecturas.subirPendientes(this);
        NubeNotas.pendientes(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Enlace.quitarOyente(oyente);
    }

    @Override
    public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        // Marco reads the orientation only when it builds, so the screen is built again.
        pintar();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permisos, int[] res) {
        if (code != Lateral.PERMISO_COPILOTO) return;
        for (int r : res) if (r != PackageManager.PERMISSION_GRANTED) return;
        Lateral.unirCopiloto(this);
    }

    /** Ajustes abre el menú lateral y deja detrás la pestaña que había. */
    private void ir(int p) {
        if (p == Marco.CONFIG) { Lateral.abrir(this, null, null, null); return; }
        tab = p;
        pintar();
    }

    private void pintar() {
        LinearLayout c = Marco.montar(this, tab, this::ir);
        inicio = null;
        conexion = null;
        if (tab == Marco.TRAMOS) tramos(c);
        else if (tab == Marco.CONEXION) {
            LinearLayout col = columna(c);
            col.addView(Ui.etiqueta(this, "Copiloto"));
            conexion = Ui.texto(this, "", 16, 0xFFEEF1F4, true);
            col.addView(conexion);
            col.addView(Ui.hueco(this, 16));
            Button unir = Ui.boton(this, "Unir con copiloto", true);
            unir.setOnClickListener(v -> Lateral.unirCopiloto(this));
            col.addView(unir, new LinearLayout.LayoutParams(-1, -2));
        } else {
            inicio = new InicioView(this);
            inicio.alTocar(() -> Lateral.unirCopiloto(this));
            c.addView(inicio, new LinearLayout.LayoutParams(-1, -1));
        }
        pintarEstado();
    }

    private void pintarEstado() {
        String nombre = Enlace.tabletNombre(this);
        if (inicio != null) {
            inicio.estado(Enlace.unido ? InicioView.CONECTADO
                            : Enlace.buscando() ? InicioView.BUSCANDO : InicioView.SIN_CONEXION,
                    Cuenta.desactivado(this) ? Cuenta.desactivadoTexto(this)
                            : Enlace.unido && !nombre.isEmpty() ? nombre : Enlace.estado);
        }
        if (conexion != null) {
            conexion.setText(Enlace.estado + (nombre.isEmpty() ? ""
                    : (Enlace.unido ? "\n● Unido con " : "\n○ Elegida: ") + nombre));
        }
    }

    /** Columna desplazable que llena el cuerpo del marco. */
    private LinearLayout columna(LinearLayout c) {
        ScrollView sv = new ScrollView(this);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(this, 18), Ui.dp(this, 4), Ui.dp(this, 18), Ui.dp(this, 18));
        sv.addView(col);
        c.addView(sv, new LinearLayout.LayoutParams(-1, -1));
        return col;
    }

    /** Los tramos del equipo, por rally, y los guardados en el móvil. */
    private void tramos(LinearLayout c) {
        LinearLayout col = columna(c);
        JSONObject equipo = Cuenta.equipo(this);
        if (equipo == null) {
            col.addView(Ui.etiqueta(this, "Equipo"));
            col.addView(Ui.texto(this, "Sin equipo: vincula la app con CM Manager para ver los rallies del equipo.",
                    14, 0xFF9AA3AD, false));
            col.addView(Ui.hueco(this, 8));
            Button vincular = Ui.boton(this, "Vincular con CM Manager", false);
            vincular.setOnClickListener(v -> Vincular.abrir(this));
            col.addView(vincular, new LinearLayout.LayoutParams(-1, -2));
        }
        JSONArray rallies = equipo == null ? null : equipo.optJSONArray("rallies");
        for (int i = 0; rallies != null && i < rallies.length(); i++) {
            JSONObject r = rallies.optJSONObject(i);
            col.addView(Ui.etiqueta(this, r.optString("nombre")));
            LinearLayout b = Ui.bloque(this);
            JSONArray ts = r.optJSONArray("tramos");
            for (int j = 0; ts != null && j < ts.length(); j++) {
                JSONObject t = ts.optJSONObject(j);
                double km = t.optDouble("km", 0);
                LinearLayout f = Ui.fila(this, t.optString("nombre"), km > 0 ? Almacen.km(km) + " km" : null, 0xFF9AA3AD);
                // The local id is fixed by the rally and stage, so the stage stored on the phone is
                // found again; TramoActivity reads the ids as int and km as double.
                f.setOnClickListener(v -> startActivity(new Intent(this, TramoActivity.class)
                        .putExtra("id", "r" + r.optInt("id") + "_" + t.optInt("id"))
                        .putExtra("nombre", t.optString("nombre"))
                        .putExtra("rally", r.optString("nombre"))
                        .putExtra("rally_id", r.optInt("id"))
                        .putExtra("tramo_id", t.optInt("id"))
                        .putExtra("km", km)));
                if (j > 0) b.addView(Ui.raya(this));
                b.addView(f);
            }
            col.addView(b);
        }

        col.addView(Ui.etiqueta(this, "Móvil"));
        Button nuevo = Ui.boton(this, "Nuevo", true);
        nuevo.setOnClickListener(v -> nuevo());
        col.addView(nuevo, new LinearLayout.LayoutParams(-1, -2));
        for (JSONObject t : Almacen.todosLigeros(this)) {
            LinearLayout f = new LinearLayout(this);
            f.setGravity(Gravity.CENTER_VERTICAL);
            f.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 10));
            MiniMapa mm = new MiniMapa(this);
            mm.poner(t);
            f.addView(mm, new LinearLayout.LayoutParams(Ui.dp(this, 96), Ui.dp(this, 64)));
            LinearLayout txt = new LinearLayout(this);
            txt.setOrientation(LinearLayout.VERTICAL);
            txt.setPadding(Ui.dp(this, 12), 0, 0, 0);
            if (!t.optString("rally").isEmpty()) txt.addView(Ui.texto(this, t.optString("rally").toUpperCase(), 11, 0xFFF32D21, true));
            TextView nom = Ui.texto(this, t.optString("nombre"), 16, 0xFFEEF1F4, true);
            nom.setSingleLine(true);
            nom.setEllipsize(TextUtils.TruncateAt.END);
            txt.addView(nom);
            int n = t.optJSONArray("pasadas") == null ? 0 : t.optJSONArray("pasadas").length();
            double km = t.optDouble("km", 0);
            txt.addView(Ui.texto(this, n + (n == 1 ? " pasada" : " pasadas")
                    + (km > 0 ? " · " + Almacen.km(km) + " km" : ""), 13, 0xFF9AA3AD, false));
            f.addView(txt, new LinearLayout.LayoutParams(0, -2, 1f));
            String id = t.optString("id");
            f.setOnClickListener(v -> startActivity(new Intent(this, TramoActivity.class).putExtra("id", id)));
            col.addView(Ui.raya(this));
            col.addView(f);
        }
    }

    /** «Nuevo»: un tramo del móvil, con el nombre que se escriba o el automático, y a grabar. */
    private void nuevo() {
        EditText campo = Ui.campo(this, "Nombre (opcional)", false);
        LinearLayout f = new LinearLayout(this);
        f.setPadding(Ui.dp(this, 20), Ui.dp(this, 8), Ui.dp(this, 20), 0);
        f.addView(campo, new LinearLayout.LayoutParams(-1, -2));
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Tramo nuevo")
                .setMessage("Sin nombre, al grabarlo toma el de los sitios de la salida y la llegada.")
                .setView(f)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Grabar", (d, w) -> {
                    String nombre = campo.getText().toString().trim();
                    String id = "m" + System.currentTimeMillis();
                    JSONObject t = Almacen.nuevo(id, nombre.isEmpty() ? Nombres.AUTO + " " + siguiente() : nombre,
                            "", 0, 0, 0);
                    // A typed name is the user's, so Nombres leaves it alone.
                    if (!nombre.isEmpty()) try { t.put("nombre_puesto", true); } catch (Exception ignorar) {}
                    Almacen.guardar(this, t);
                    startActivity(new Intent(this, GrabarActivity.class).putExtra("id", id));
                })
                .show();
    }

    /** El primer N libre tras los "Tramo nuevo N" guardados, también los ya renombrados. */
    private int siguiente() {
        int n = 1;
        for (JSONObject t : Almacen.todosLigeros(this)) {
            for (String k : new String[]{"nombre", "nombre_antes"}) {
                String num = t.optString(k).startsWith(Nombres.AUTO)
                        ? t.optString(k).substring(Nombres.AUTO.length()).trim() : "";
                if (num.matches("\\d+")) n = Math.max(n, Integer.parseInt(num) + 1);
            }
        }
        return n;
    }
}
