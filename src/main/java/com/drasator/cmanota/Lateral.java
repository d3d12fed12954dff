/*
 * Builds the side menu as a full-screen dialog, plus the smaller dialogs reached from it. abrir
 * lays out a left panel with a header, sections of tappable options and a sign-out button, beside
 * a dimmed veil that closes the dialog when touched. Each option's action opens another screen or
 * calls a static helper here: velocidadMaxima edits a per-key speed limit through Ajustes,
 * actualizar runs an update check, and unirCopiloto and unirBluetooth pair with a tablet through
 * Enlace. unirCopiloto requests any missing runtime permissions with PERMISO_COPILOTO and returns
 * without opening its dialog, so it has to be called again once the permissions are granted.
 */
package com.drasator.cmanota;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Menú lateral: agrupa en secciones los parámetros, la cuenta y las opciones.
 */
final class Lateral {

    /**
     * Holds static helpers only, so no instances are made.
     */
    private Lateral() { }

    /**
     * Package-visible, so activities in this package can match this request code in their
     * permission-result callback and call unirCopiloto again.
     */
    static final int PERMISO_COPILOTO = 9; // código de la petición de permisos de «Unir con copiloto»

    /**
     * @param clave    clave de [Ajustes] para la velocidad máxima, o null para no ofrecerla
     * @param etiqueta nombre legible que se muestra con la velocidad máxima
     * @param alGuardar se invoca al guardar la velocidad máxima
     */
    static void abrir(Activity a, String clave, String etiqueta, Runnable alGuardar) {
        // A full-screen theme lets the window span the whole screen: the visible menu is only the
        // left panel, and the rest of the width is the veil built further down.
        Dialog d = new Dialog(a, android.R.style.Theme_DeviceDefault_NoActionBar);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Panel del menú
        LinearLayout panel = new LinearLayout(a);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(0xFF0C0E11);
        panel.setPadding(Ui.dp(a, 18), Ui.dp(a, 18), Ui.dp(a, 18), Ui.dp(a, 18));

        // Cabecera: logo + título + cerrar
        LinearLayout cab = new LinearLayout(a);
        cab.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(a);
        logo.setImageResource(R.drawable.logo_cm);
        logo.setAdjustViewBounds(true);
        cab.addView(logo, new LinearLayout.LayoutParams(Ui.dp(a, 70), LinearLayout.LayoutParams.WRAP_CONTENT));
        cab.addView(Ui.texto(a, "  ANOTA 0.9.82", 15, 0xFFEEF1F4, true),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView cerrar = Ui.texto(a, "✕", 22, 0xFF9AA3AD, true);
        cerrar.setPadding(Ui.dp(a, 12), Ui.dp(a, 4), Ui.dp(a, 4), Ui.dp(a, 4));
        cerrar.setOnClickListener(v -> d.dismiss());
        cab.addView(cerrar);
        panel.addView(cab);
        // The account name line is added only when the name is non-empty; otherwise the header
        // stands alone.
        String nomCuenta = Cuenta.nombre(a);
        if (!nomCuenta.isEmpty()) panel.addView(Ui.texto(a, nomCuenta, 13, 0xFF9AA3AD, false));

        // Cuerpo con las secciones
        LinearLayout cuerpo = new LinearLayout(a);
        cuerpo.setOrientation(LinearLayout.VERTICAL);

        // ── Parámetros ──
        seccion(a, cuerpo, "PARÁMETROS");
        // Every option dismisses the menu before acting, so returning from the opened screen or
        // dialog does not land on a stale menu.
        opcion(a, cuerpo, "Volante, curvas y palabras", "Cero del volante, diccionario, alarma, CON / PARA", v -> {
            d.dismiss();
            a.startActivity(new Intent(a, VolanteActivity.class));
        });
        // The speed-limit entry exists only when the caller passes a key. Its title reads the
        // stored value when the menu is built, and the menu closes before the editor opens, so the
        // next opening shows the saved value.
        if (clave != null) {
            opcion(a, cuerpo, "Velocidad máxima · " + Ajustes.velMax(a, clave) + " km/h", etiqueta,
                    v -> { d.dismiss(); velocidadMaxima(a, clave, etiqueta, alGuardar); });
        }

        // ── Mi cuenta / Vincular ──
        seccion(a, cuerpo, "CUENTA");
        opcion(a, cuerpo, "Mi cuenta", "Tus datos, contraseña y equipos (la misma en todas las apps de CM)", v -> {
            d.dismiss(); a.startActivity(new Intent(a, MiCuentaActivity.class));
        });
        opcion(a, cuerpo, "Vincular con CM Manager", "Con el código o el QR que te da el jefe de equipo", v -> {
            d.dismiss();
            Vincular.abrir(a);
        });

        // ── Opciones: copiloto, web, actualizar ──
        seccion(a, cuerpo, "OPCIONES");
        // The subtitle names the chosen tablet when Enlace already has one; otherwise it describes
        // what the option is for.
        opcion(a, cuerpo, "Unir con copiloto", Enlace.hayTablet(a)
                ? Enlace.tabletNombre(a) : "Tablet con CM Copiloto, sin cobertura", v -> {
            d.dismiss();
            unirCopiloto(a);
        });
        opcion(a, cuerpo, "Área Privada de CM", "Tus rallies y tu cuenta en la web", v -> {
            d.dismiss();
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://web.example/CManager/AreaPrivada/")));
        });
        opcion(a, cuerpo, "Actualizar", "Buscar e instalar la última versión", v -> {
            d.dismiss();
            actualizar(a);
        });

        // The scroll view gets height 0 with weight 1, so it takes whatever height the header and
        // the sign-out button leave, and the button stays pinned at the bottom even with many
        // options.
        ScrollView scroll = new ScrollView(a);
        scroll.addView(cuerpo);
        LinearLayout.LayoutParams lpScroll = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        lpScroll.topMargin = Ui.dp(a, 8);
        panel.addView(scroll, lpScroll);

        // Cerrar sesión, abajo del todo
        Button salir = Ui.boton(a, "Cerrar sesión", false);
        salir.setTextColor(0xFFF32D21);
        // Signing out always asks for confirmation first; choosing No closes only the confirmation
        // and leaves the menu open.
        salir.setOnClickListener(v -> new AlertDialog.Builder(a,
                        android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("¿Cerrar sesión?").setMessage("Los tramos grabados se quedan en el móvil.")
                .setNegativeButton("No", null)
                .setPositiveButton("Cerrar sesión", (x, y) -> {
                    d.dismiss();
                    Cuenta.salir(a);
                    // CLEAR_TASK together with NEW_TASK empties the back stack, so Back cannot
                    // return to screens of the signed-out session; Cuenta.salir runs before the
                    // login screen starts.
                    a.startActivity(new Intent(a, EntrarActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
                    a.finish();
                })
                .show());
        panel.addView(salir, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Estructura: panel | velo (toca fuera para cerrar)
        LinearLayout raiz = new LinearLayout(a);
        // The panel width is the smaller of Ui.dp(a, 320) and 85 % of the screen width in pixels,
        // rounded; for example, on a screen 1000 px wide the second value is 850 px, and it wins
        // whenever the first is larger.
        int ancho = Math.min(Ui.dp(a, 320),
                Math.round(a.getResources().getDisplayMetrics().widthPixels * 0.85f));
        raiz.addView(panel, new LinearLayout.LayoutParams(ancho, LinearLayout.LayoutParams.MATCH_PARENT));
        View velo = new View(a);
        velo.setBackgroundColor(0x99000000);
        velo.setOnClickListener(v -> d.dismiss());
        // The veil has width 0 and weight 1, so it fills all the width right of the panel and acts
        // as the tap-outside area that dismisses the dialog.
        raiz.addView(velo, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

        d.setContentView(raiz);
        Window w = d.getWindow();
        // The window may be null, hence the check. Match-parent size and a transparent background
        // make the root cover the screen instead of sitting in a framed dialog box.
        if (w != null) {
            w.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            w.setBackgroundDrawable(new ColorDrawable(0));
            w.setWindowAnimations(android.R.style.Animation_Translucent);
        }
        d.show();
    }

    /**
     * Adds a section heading with letter spacing 0.1 em and more padding above than below, so it
     * separates from the previous option's divider and stays close to its own options.
     */
    private static void seccion(Activity a, LinearLayout cuerpo, String nombre) {
        TextView t = Ui.texto(a, nombre, 11, 0xFFF32D21, true);
        t.setLetterSpacing(0.1f);
        t.setPadding(0, Ui.dp(a, 18), 0, Ui.dp(a, 4));
        cuerpo.addView(t);
    }

    /**
     * Adds one row whose whole area, not only the title, takes the click. The grey subtitle is
     * skipped when meta is null or empty, and a 1 px divider always follows the row.
     */
    private static void opcion(Activity a, LinearLayout cuerpo, String titulo, String meta,
            View.OnClickListener alpulsar) {
        LinearLayout op = new LinearLayout(a);
        op.setOrientation(LinearLayout.VERTICAL);
        op.setPadding(Ui.dp(a, 4), Ui.dp(a, 12), Ui.dp(a, 4), Ui.dp(a, 12));
        op.addView(Ui.texto(a, titulo, 17, 0xFFEEF1F4, true));
        if (meta != null && !meta.isEmpty()) op.addView(Ui.texto(a, meta, 12, 0xFF9AA3AD, false));
        op.setOnClickListener(alpulsar);
        cuerpo.addView(op);
        View sep = new View(a);
        sep.setBackgroundColor(0xFF22262D);
        cuerpo.addView(sep, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
    }

    static void velocidadMaxima(Activity a, String clave, String etiqueta, Runnable alGuardar) {
        // The value lives in a one-element array because the button lambdas must change it, and
        // Java lambdas can only capture effectively final locals.
        int[] val = {Ajustes.velMax(a, clave)};
        LinearLayout lay = new LinearLayout(a);
        lay.setGravity(Gravity.CENTER);
        lay.setPadding(Ui.dp(a, 16), Ui.dp(a, 16), Ui.dp(a, 16), Ui.dp(a, 8));
        Button menos = Ui.boton(a, "−", false), mas = Ui.boton(a, "+", false);
        TextView num = Ui.texto(a, val[0] + " km/h", 28, 0xFFEEF1F4, true);
        num.setGravity(Gravity.CENTER);
        lay.addView(menos, new LinearLayout.LayoutParams(Ui.dp(a, 64), Ui.dp(a, 56)));
        lay.addView(num, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        lay.addView(mas, new LinearLayout.LayoutParams(Ui.dp(a, 64), Ui.dp(a, 56)));
        // Each step is clamped to 20–200: from 25, minus gives max(20, 15) = 20; from 195, plus
        // gives min(200, 205) = 200. A stored value that is not a multiple of 10 keeps its offset
        // until it reaches a bound.
        menos.setOnClickListener(v -> { val[0] = Math.max(20, val[0] - 10); num.setText(val[0] + " km/h"); });
        mas.setOnClickListener(v -> { val[0] = Math.min(200, val[0] + 10); num.setText(val[0] + " km/h"); });
        new AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Velocidad máxima · " + etiqueta)
                .setMessage("La barra de luces se llena según te acercas y suena desde el 85 % (70 si la máxima es 80).")
                .setView(lay)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Guardar", (x, y) -> {
                    // Only Guardar writes to Ajustes, so Cancel discards the steps. alGuardar may
                    // be null and runs after the value is stored, so the caller can reread it.
                    Ajustes.velMax(a, clave, val[0]);
                    if (alGuardar != null) alGuardar.run();
                })
                .show();
    }

    static void actualizar(Activity a) {
        // The toast gives immediate feedback while the check runs; the callback then chooses among
        // offering the new version, a no-connection notice when the last check did not succeed,
        // and an up-to-date notice, in that order.
        Toast.makeText(a, "Buscando actualizaciones…", Toast.LENGTH_SHORT).show();
        Actualizador.comprobar(a, true, () -> {
            // The callback can arrive after the activity has closed, and dialogs cannot be shown
            // on a finishing or destroyed activity, so it stops there.
            if (a.isFinishing() || a.isDestroyed()) return;
            if (Actualizador.hayNueva(a)) {
                Actualizador.ofrecer(a);
            } else if (!Actualizador.ultimaOk) {
                Ui.aviso(a, "Sin conexión",
                        "No se ha podido comprobar: revisa la conexión a internet y vuelve a intentarlo.");
            } else {
                Ui.aviso(a, "Al día", "Tienes la última versión (0.9.82).");
            }
        });
    }

    static void unirCopiloto(Activity a) {
        // Para buscar el WiFi de la tablet hacen falta la ubicación y, según la versión de Android,
        // los permisos de dispositivos cercanos y de Bluetooth. Los que falten se piden aquí.
        List<String> permisos = new ArrayList<>();
        permisos.add(Manifest.permission.ACCESS_FINE_LOCATION);
        // NEARBY_WIFI_DEVICES is requested only from API 33 and BLUETOOTH_CONNECT only from API
        // 31; fine location is always requested.
        if (Build.VERSION.SDK_INT >= 33) permisos.add(Manifest.permission.NEARBY_WIFI_DEVICES);
        if (Build.VERSION.SDK_INT >= 31) permisos.add(Manifest.permission.BLUETOOTH_CONNECT);
        List<String> falta = new ArrayList<>();
        // Only permissions not yet granted are requested. If any is missing, the method returns
        // right after the request, and nothing else happens until it is called again.
        for (String p : permisos) if (a.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) falta.add(p);
        if (!falta.isEmpty()) {
            a.requestPermissions(falta.toArray(new String[0]), PERMISO_COPILOTO);
            return;
        }
        // A second gate after permissions: when Sistema.listo returns false, the dialog is not
        // opened.
        if (!Sistema.listo(a)) return;
        // Pasados los 30 s de búsqueda Enlace se queda en pausa: sin buscar de nuevo, ni la lista
        // de abajo se llena ni la tablet que se elija se une.
        if (Enlace.pausado) Enlace.empezarBusqueda(a);

        LinearLayout cuerpo = new LinearLayout(a);
        cuerpo.setOrientation(LinearLayout.VERTICAL);
        cuerpo.setPadding(Ui.dp(a, 18), Ui.dp(a, 8), Ui.dp(a, 18), Ui.dp(a, 8));

        // The status line appears only when a tablet is already chosen. It uses a filled green dot
        // when Enlace.unido is true and a hollow yellow dot when the tablet is chosen but not
        // joined.
        if (Enlace.hayTablet(a)) {
            cuerpo.addView(Ui.texto(a, (Enlace.unido ? "● Unido con " : "○ Elegida: ") + Enlace.tabletNombre(a),
                    14, Enlace.unido ? 0xFF6EE7A0 : 0xFFF5C518, true));
        }
        TextView guia = Ui.texto(a,
                "En la tablet, en CM Copiloto: ☰ › «Unir con piloto». Saldrá un código QR.",
                14, 0xFFC4C9D1, false);
        guia.setPadding(0, Ui.dp(a, 6), 0, Ui.dp(a, 6));
        cuerpo.addView(guia);

        Button escanear = Ui.boton(a, "Escanear QR de la tablet", true);
        cuerpo.addView(escanear, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Tablets encontradas por WiFi: la lista se rellena al llegar el resultado de la búsqueda.
        TextView buscando = Ui.texto(a, "O toca la tablet si aparece aquí (buscando…):",
                13, 0xFF9AA3AD, false);
        buscando.setPadding(0, Ui.dp(a, 14), 0, 0);
        cuerpo.addView(buscando);
        LinearLayout red = new LinearLayout(a);
        red.setOrientation(LinearLayout.VERTICAL);
        cuerpo.addView(red);

        ScrollView scroll = new ScrollView(a);
        scroll.addView(cuerpo);
        // The dialog is created and shown before the scan listener and the WiFi search are
        // attached, because both lambdas need dlg to dismiss it.
        AlertDialog dlg = new AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Unir con copiloto")
                .setView(scroll)
                .setNegativeButton("Cerrar", null)
                .setNeutralButton("Bluetooth (reserva)", (x, y) -> unirBluetooth(a))
                .show();
        escanear.setOnClickListener(v -> {
            dlg.dismiss();
            a.startActivity(new Intent(a, EscanerActivity.class));
        });
        // Enlace.buscar reports its map through a callback. The list is rebuilt with
        // runOnUiThread, so the views are touched on the UI thread whichever thread delivers the
        // result. Clearing red first means a repeated delivery replaces the buttons instead of
        // adding duplicates.
        Enlace.buscar(a, mapa -> a.runOnUiThread(() -> {
            red.removeAllViews();
            for (Map.Entry<String, String> tab : mapa.entrySet()) {
                // One button per entry: the key is both the label and the name passed on, and the
                // value goes to Enlace.elegirWifi unchanged.
                Button b = Ui.boton(a, tab.getKey(), false);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.topMargin = Ui.dp(a, 8);
                red.addView(b, lp);
                b.setOnClickListener(v -> {
                    Enlace.elegirWifi(a, tab.getKey(), tab.getValue());
                    dlg.dismiss();
                    Ui.aviso(a, "Uniendo",
                            "Las notas irán a «" + tab.getKey() + "» al momento, sin cobertura. " +
                                    "Si la tablet pregunta, acepta la conexión.");
                });
            }
        }));
    }

    static void unirBluetooth(Activity a) {
        // Works only from devices already paired. With none, it explains how to pair and offers
        // the system Bluetooth settings; otherwise it lists the paired names.
        Map<String, String> empar = Enlace.bluetooth(a);
        if (empar.isEmpty()) {
            new AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle("Sin tablets emparejadas")
                    .setMessage("En la tablet: CM Copiloto › Unir con piloto › «Bluetooth de reserva: "
                            + "hacer visible». Después empareja aquí la tablet.")
                    .setNegativeButton("Cerrar", null)
                    .setPositiveButton("Abrir Bluetooth", (x, y) -> {
                        try { a.startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)); }
                        catch (Exception ex) { /* sin pantalla de ajustes de Bluetooth: no se hace nada */ }
                    })
                    .show();
            return;
        }
        // The names are copied into an array once, so the index i that setItems returns maps back
        // to the same key for the map lookup.
        String[] nombres = empar.keySet().toArray(new String[0]);
        new AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Bluetooth de reserva")
                .setItems(nombres, (x, i) -> Enlace.elegirBluetooth(a, nombres[i], empar.get(nombres[i])))
                .show();
    }

}
