/*
 * Shows a stage's notebook: the notes recorded on each pass, lined up against the first pass so
 * that differences between passes stand out. The stage JSON is read from Almacen by the intent's
 * "id" and kept in the tramo field. The screen is rebuilt by pintar on creation, after a pull,
 * after every edit and after returning to the screen. pintar matches each later pass's notes to
 * first-pass notes by distance and side, then draws one row per note. Edits, the table-based
 * regrade and the combined "good pass" all change tramo in place, save it and repaint. The toolbar
 * also shares the notebook as plain text and exports the last pass as GPX.
 */
package com.drasator.cmanota;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/** Las notas de las pasadas del tramo. Con "Pasada buena" se construye una
 *  pasada nueva combinando todas las grabadas. */
public class CuadernoActivity extends Activity {
    /**
     * The whole stage object, including its "pasadas" array; every handler reads and changes this
     * object and then saves it.
     */
    private JSONObject tramo;
    /**
     * Vertical container inside the scroll view; pintar empties it and refills it on every
     * repaint.
     */
    private LinearLayout cuerpo;
    /**
     * fuera is set in onPause so that onResume only re-reads the stage after the activity has
     * really been left. ultimoDialogo holds the dialog most recently opened by pasadaBuena.
     */
    AlertDialog ultimoDialogo;     private boolean fuera;

    @Override protected void onCreate(Bundle inicial) {
        super.onCreate(inicial);
        Obligatoria.iniciar(this);
        // If the stage cannot be read, the activity closes before any view is built. That leaves
        // cuerpo null, so the guard in onResume also skips it.
        tramo = Almacen.leer(this, getIntent().getStringExtra("id"));
        if (tramo == null) { finish(); return; }
        // Computed once at creation: both the listener and the colour of the second button use
        // this value, so they do not update when passes are added later.
        boolean hayPasada = Almacen.ultimaPasada(tramo) != null;
        // Parallel arrays with one index per button: label, an int per button, a colour and a
        // listener, all in the same order.
        LinearLayout raiz = Marco.armar(this,
            new String[]{"Atrás", "Probar", "Compartir", "GPX"},
            new int[]{Marco.ATRAS, Marco.PROBAR, Marco.COMPARTIR, Marco.GPX},
            new int[]{-6642771, hayPasada ? -14498466 : -11840157, -6642771, -6642771},
            new View.OnClickListener[]{
            v -> finish(),
            // "Probar" se queda apagado si el tramo no tenía pasada al abrir
            v -> { if (hayPasada) startActivity(
                new Intent(this, ProbarActivity.class).putExtra("id", tramo.optString("id"))); },
            v -> compartir(),
            // GPX de la última pasada: traza + notas como wpt
            v -> guardarGpx(Almacen.ultimaPasada(tramo)),
        });
        // The body scrolls inside a pull-to-refresh wrapper (Tirar), which is added to the frame
        // at full width and height.
        ScrollView scroll = new ScrollView(this);
        cuerpo = new LinearLayout(this);
        cuerpo.setOrientation(LinearLayout.VERTICAL);
        cuerpo.setPadding(Ui.dp(this, 18), Ui.dp(this, 6), Ui.dp(this, 18), Ui.dp(this, 18));
        scroll.addView(cuerpo);
        // Tirar para releer el cuaderno del disco y repintar
        raiz.addView(new Tirar(this, scroll, () -> {
            final Cargando msg = Cargando.poner(this, "Actualizando cuaderno…");
            // A failed read keeps the stage already in memory rather than clearing the screen.
            JSONObject fresco = Almacen.leer(this, getIntent().getStringExtra("id"));
            if (fresco != null) tramo = fresco;
            pintar();
            // The loading message is removed 900 ms after the repaint, posted on cuerpo, so it
            // stays visible briefly even when reading is instant.
            cuerpo.postDelayed(() -> Cargando.quitar(msg), 900);
        }), new LinearLayout.LayoutParams(-1, -1));
        pintar();
    }

    /**
     * Marks that the screen was left, so the next onResume re-reads the stage; the first onResume
     * after onCreate does nothing because onCreate has already painted.
     */
    @Override protected void onPause() { super.onPause(); fuera = true; }

    /** Al volver a la pantalla: releer el tramo y repintar. */
    @Override protected void onResume() {
        super.onResume();
        if (fuera && cuerpo != null) {
            fuera = false;
            // The stage may have been changed or deleted on another screen; if it is gone, this
            // screen closes.
            JSONObject t = Almacen.leer(this, getIntent().getStringExtra("id"));
            if (t == null) { finish(); return; }
            tramo = t;
            pintar();
        }
    }

    private void pasadaBuena() {
        // Consenso.combinar returns null when it cannot build a combined pass; the toast tells the
        // user that at least two passes with notes are needed.
        JSONObject buena = Consenso.combinar(tramo,
            Ajustes.limites(this), Ajustes.conservadora(this));
        if (buena == null) { Toast.makeText(this,
            "Hacen falta 2 pasadas con notas", Toast.LENGTH_SHORT).show(); return; }
        JSONArray notas = buena.optJSONArray("notas");
        StringBuilder dudosas = new StringBuilder(); int nd = 0;
        // nd counts every doubtful note, but only the first 12 are listed. For example, with 15
        // doubtful notes the message lists 12 and ends with "…".
        for (int i = 0; i < notas.length(); i++) {
            JSONObject n = notas.optJSONObject(i);
            if (n.has("dudosa") && ++nd <= 12)
                dudosas.append("\nkm ").append(Almacen.km(n.optDouble("km")))
                    .append(": ").append(n.optString("texto"))
                    .append("   (").append(n.optString("dudosa")).append(")");
        }
        String msg = notas.length() + " notas. " + (nd == 0
            ? "Todas coinciden en todas las pasadas."
            : nd + " dudosas (las pasadas no coinciden):" + dudosas
                + (nd > 12 ? "\n…" : ""));
        // The combined pass is only shown here. Nothing is stored unless the positive button is
        // pressed.
        ultimoDialogo = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Pasada buena").setMessage(msg)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Guardar y cantar esta", (d, w) -> {
                try {
                    // The combined pass is appended to the end of "pasadas", so it becomes the
                    // last pass. It is then saved locally and uploaded by stage id before the
                    // repaint.
                    tramo.getJSONArray("pasadas").put(buena);
                    Almacen.guardar(this, tramo);
                    NubeNotas.subir(this, tramo.optString("id"));
                    Toast.makeText(this, "Guardada como pasada " + buena.optInt("n")
                        + "ª: es la que se canta", Toast.LENGTH_LONG).show();
                    pintar();
                } catch (Exception e) { } })
            .show();
    }

    /** Cruza las notas de todas las pasadas (por cercanía dentro de cada lado)
     *  y pinta una fila por nota con su giro dibujado, como en el mapa. */
    private void pintar() {
        // Rebuilt from scratch every time, so repeated calls never duplicate rows.
        cuerpo.removeAllViews();
        JSONArray pasadas = tramo.optJSONArray("pasadas");
        int np = pasadas == null ? 0 : pasadas.length();
        JSONObject p1 = np == 0 ? null : pasadas.optJSONObject(0);
        // When there are passes but the first has no "notas", notas1 falls back to an empty array.
        // Everything below can then assume notas1 is never null.
        JSONArray notas1 = p1 == null ? (np == 0 ? new JSONArray() : null)
                                      : p1.optJSONArray("notas");
        if (notas1 == null) notas1 = new JSONArray();
        // emparejar por cercanía: una pasada no tiene por qué grabar exactamente
        // las mismas notas, si no se desplaza toda la columna respecto a la 1ª
        final double MISMO_KM = 25.0;   // metros
        // Key is the index of a first-pass note; the value holds one entry per later pass, as
        // {pass number starting at 1, matched note or null}. solo collects later-pass notes that
        // matched nothing, as {pass number, note}.
        java.util.Map<Integer, java.util.List<Object[]>> filasPasadas = new java.util.HashMap<>();
        java.util.List<Object[]> solo = new java.util.ArrayList<>();
        for (int p = 1; p < np; p++) {
            JSONArray notasPasada = pasadas.optJSONObject(p).optJSONArray("notas");
            // Resets for each pass, so within one pass each first-pass note can be claimed by at
            // most one note; across passes the same reference is reused.
            boolean[] usada = new boolean[notas1.length()];
            for (int i = 0; notasPasada != null && i < notasPasada.length(); i++) {
                JSONObject nota = notasPasada.optJSONObject(i);
                double mejor = MISMO_KM; int j = -1;
                // Greedy nearest match on the same side. Because of "<=", a later reference at an
                // equal distance replaces the earlier one. Matching follows the pass's own note
                // order, so an earlier note can take a reference that a later note was closer to.
                for (int k = 0; k < notas1.length(); k++) {
                    JSONObject referencia = notas1.optJSONObject(k);
                    double d = Math.abs(referencia.optDouble("km") - nota.optDouble("km")) * 1000;
                    if (!usada[k] && d <= mejor && referencia.optString("lado").equals(nota.optString("lado"))) { mejor = d; j = k; }
                }
                if (j >= 0) {
                    usada[j] = true;
                    filasPasadas.computeIfAbsent(j, k -> new java.util.ArrayList<>())
                        .add(new Object[]{p + 1, nota});
                } else solo.add(new Object[]{p + 1, nota});
            }
            // First-pass notes that this pass did not match get a null entry. As a result, every
            // reference row ends up with exactly np−1 entries, one per later pass.
            for (int k = 0; k < notas1.length(); k++)
                if (!usada[k]) filasPasadas.computeIfAbsent(k, j -> new java.util.ArrayList<>())
                    .add(new Object[]{p + 1, null});
        }

        cuerpo.addView(Ui.texto(this, tramo.optString("nombre"), 22, -1117708, true));
        // Example: rally "X", 12 notes and 1 pass gives "X · 12 notes · 1 pasada"; an empty rally
        // drops the prefix.
        String cab = (tramo.optString("rally").isEmpty() ? "" : tramo.optString("rally") + " · ")
            + notas1.length() + " notas · " + np + (np == 1 ? " pasada" : " pasadas");
        // longitud del trazado de la 1ª pasada
        if (p1 != null) cab += " · " + Almacen.km(p1.optDouble("metros", 0) / 1000) + " km de trazado";
        cuerpo.addView(Ui.texto(this, cab, 13, -6642771, false));
        // The combine button appears only with two or more passes; pasadaBuena still handles a
        // null result from the combiner.
        if (np >= 2) {
            Button combinar = Ui.boton(this, "Pasada buena con las " + np
                + " pasadas", false);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
            cp.topMargin = Ui.dp(this, 10);
            cuerpo.addView(combinar, cp);
            combinar.setOnClickListener(v -> pasadaBuena());
        }

        // lo que propone el mapa de la carretera para la última pasada
        JSONObject ultima = np == 0 ? null : pasadas.optJSONObject(np - 1);
        if (ultima != null) {
            cuerpo.addView(Ui.etiqueta(this,
                "Mapa · pasada " + ultima.optInt("n") + "ª"));
            // el mapa se baja solo; aquí solo se informa del resultado
            String info;
            // A present "mapa_propone" array takes priority over "mapa_error", even when the array
            // is empty.
            JSONArray propone = ultima.optJSONArray("mapa_propone");
            if (propone != null) {
                StringBuilder s = new StringBuilder();
                for (int i = 0; i < propone.length(); i++)
                    s.append(i == 0 ? "" : "\n").append("• ")
                        .append(propone.optString(i));
                info = propone.length() == 0
                    ? "Con el mapa de la carretera no cambiaría nada."
                    : "Con el mapa cambiaría esto (no se ha aplicado):\n" + s;
            } else if (ultima.has("mapa_error"))
                info = "No se pudo bajar el mapa (" + ultima.optString("mapa_error")
                    + "). Se vuelve a intentar al abrir la app.";
            else info = "El mapa se baja solo al terminar el tramo o al abrir la app"
                + " (hace falta internet).";
            cuerpo.addView(Ui.texto(this, info, 14, -3880495, false));
        }
        cuerpo.addView(Ui.etiqueta(this, p1 == null ? "Sin grabar"
            : np > 1 ? "Notas de la 1ª pasada · en amarillo, lo que cambia después"
                     : "Notas de la 1ª pasada"));
        // Returns early with no list and no footer when the first pass has no notes, even if later
        // passes recorded some.
        if (notas1.length() == 0) {
            cuerpo.addView(Ui.texto(this,
                "No hay notas. Graba el tramo con el móvil en el volante.",
                15, -3880495, false));
            return;
        }

        // ¿cumplen todas la tabla de grados? Si no, se avisa y se pueden
        // rehacer todas según la tabla actual
        int[] limitesTabla = Ajustes.limites(this);
        // Only notes that have both "maximo" and a non-empty "grado" are checked. dif counts those
        // whose grade differs from what Detector.gradoTabla gives for their maximum under the
        // current limits.
        int dif = 0, comprobables = 0;
        for (int i = 0; i < notas1.length(); i++) {
            JSONObject n = notas1.optJSONObject(i);
            if (n.has("maximo") && !n.optString("grado").isEmpty()) {
                comprobables++;
                if (!Detector.gradoTabla(limitesTabla, n.optInt("maximo"))
                        .equals(n.optString("grado"))) dif++;
            }
        }
        if (comprobables > 0 && dif > 0) {
            LinearLayout aviso = Ui.bloque(this);
            aviso.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
            aviso.addView(Ui.texto(this, dif == 0
                ? "Todas las notas cumplen la tabla de grados"
                : dif + " de " + comprobables + " notas no cumplen la tabla de grados",
                16, dif == 0 ? -9508960 : -670440, true));
            if (dif > 0) {
                Button rehacer = Ui.boton(this,
                    "Poner todas según la tabla", false);
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
                rp.topMargin = Ui.dp(this, 10);
                aviso.addView(rehacer, rp);
                // notas1 is the array held inside tramo's first pass, so the regrade below changes
                // the stored notes, and guardar then writes them.
                JSONArray notas1F = notas1;
                rehacer.setOnClickListener(v -> new AlertDialog.Builder(this,
                    android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle("¿Poner las notas según la tabla?")
                    .setMessage("Cada curva pasa a la nota que le toca por su giro máximo"
                        + " del volante. Las notas escritas a mano no se tocan.")
                    .setNegativeButton("No", null)
                    .setPositiveButton("Sí", (d, w) -> {
                        for (int i = 0; i < notas1F.length(); i++) {
                            JSONObject n = notas1F.optJSONObject(i);
                            // Skips notes without a measured maximum, notes without a grade and
                            // notes edited by hand ("editada"), which the dialog promises to leave
                            // alone.
                            if (!n.has("maximo") || n.optString("grado").isEmpty()
                                    || n.optBoolean("editada")) continue;
                            String g = Detector.gradoTabla(limitesTabla, n.optInt("maximo"));
                            // solo se tocan las que cambian de grado; se guarda el de antes
                            if (!g.equals(n.optString("grado")))
                                try { n.put("antes_era", n.optString("grado")).put("grado", g);
                                      n.put("texto", Almacen.texto(n)); }
                                catch (Exception ignorar) { }
                        }
                        // A single save and repaint after the whole loop, even when no note
                        // changed.
                        guardar();
                    })
                    .show());
            }
            LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-1, -2);
            ap.bottomMargin = Ui.dp(this, 10);
            cuerpo.addView(aviso, ap);
        }
        // Each entry in orden is {km, first-pass index or -1, note, pass number}. The -1 marks
        // notes recorded only on a later pass.
        LinearLayout lista = Ui.bloque(this);
        // las notas de la 1ª pasada y las que solo grabó otra, ordenadas por km
        java.util.List<Object[]> orden = new java.util.ArrayList<>();
        for (int i = 0; i < notas1.length(); i++)
            orden.add(new Object[]{notas1.optJSONObject(i).optDouble("km"), i,
                notas1.optJSONObject(i), 1});
        for (Object[] s : solo)
            orden.add(new Object[]{((JSONObject) s[1]).optDouble("km"), -1,
                s[1], s[0]});
        // ArrayList.sort is stable, so at an equal km a first-pass note stays ahead of the
        // later-pass notes that were added after it.
        orden.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));

        for (int oi = 0; oi < orden.size(); oi++) {
            // i is effectively final, which lets the click listener at the end of the row capture
            // it.
            int i = (int) orden.get(oi)[1]; JSONObject nota = (JSONObject) orden.get(oi)[2];
            if (oi > 0) lista.addView(Ui.raya(this));
            LinearLayout fila = new LinearLayout(this);
            fila.setGravity(Gravity.CENTER_VERTICAL);
            fila.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));

            TextView km = Ui.texto(this, Almacen.km(nota.optDouble("km")),
                13, -6642771, false);
            fila.addView(km, new LinearLayout.LayoutParams(Ui.dp(this, 40), -2));

            GiroView giro = new GiroView(this);
            boolean tieneNota = !nota.optString("grado").isEmpty();
            if (tieneNota) {
                giro.nota(nota.optString("grado"), nota.optString("lado"));
                giro.color(MapaView.color(nota.optString("grado")));
            } else giro.setVisibility(View.INVISIBLE);
            LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(
                Ui.dp(this, 34), Ui.dp(this, 46)); gp.rightMargin = Ui.dp(this, 12);
            fila.addView(giro, gp);

            LinearLayout txt = new LinearLayout(this);
            txt.setOrientation(LinearLayout.VERTICAL);
            // la nota no cumple la tabla de grados según su giro máximo
            boolean cambia = nota.has("maximo") && !nota.optString("grado").isEmpty()
                && !Detector.gradoTabla(limitesTabla, nota.optInt("maximo"))
                        .equals(nota.optString("grado"));
            // Rows only in a later pass get a header naming that pass. Pass numbers start at 1,
            // hence the -1 when indexing "pasadas".
            if (i < 0) txt.addView(Ui.texto(this,
                "solo en la " + orden.get(oi)[3] + "ª pasada"
                + (pasadas.optJSONObject(((int) orden.get(oi)[3]) - 1)
                       .optBoolean("prueba") ? " · prueba" : ""),
                11, -670440, true));
            // The text is highlighted when the grade disagrees with the table or the note exists
            // only in a later pass.
            txt.addView(Ui.texto(this, nota.optString("texto"), 18,
                (cambia || i < 0) ? -670440 : -1117708, true));
            // detalle técnico de la curva: máximo del volante, metros, giro y G
            String prefijo = nota.has("antes_era") ? "cambiada: antes era "
                + nota.optString("antes_era") + " · "
                : nota.optBoolean("nueva") ? "nueva en esta pasada · " : "";
            // giro defaults to -1, so a measured 0° is still shown. The G segment appears only
            // when "r_ini" is positive.
            TextView detalle = Ui.texto(this,
                prefijo + nota.optInt("maximo") + "° · "
                + nota.optInt("metros") + " m"
                + (nota.optInt("giro", -1) >= 0
                    ? " · giro " + nota.optInt("giro") + "°" : "")
                + (nota.optInt("r_ini") > 0
                    ? " · G " + nota.optInt("r_ini") + "→" + nota.optInt("r_fin") : ""),
                12, (nota.has("antes_era") || nota.optBoolean("nueva")) ? -670440 : -6642771, false);
            txt.addView(detalle);
            // si el giro máximo no da su grado según la tabla actual, se avisa
            if (nota.has("maximo") && !nota.optString("grado").isEmpty()) {
                String segunTabla = Detector.gradoTabla(limitesTabla, nota.optInt("maximo"));
                if (!segunTabla.equals(nota.optString("grado"))) {
                    txt.addView(Ui.texto(this,
                        "Según la tabla (" + nota.optInt("maximo") + "°) debería ser "
                        + segunTabla + ", no " + nota.optString("grado"),
                        13, -670440, true));
                }
            }
            // Width 0 with weight 1 makes the text share the row's spare width equally with each
            // later-pass column added below.
            fila.addView(txt, new LinearLayout.LayoutParams(0, -2, 1));

            // la misma curva tal como la grabó cada otra pasada, en su columna
            java.util.List<Object[]> fs = i >= 0 ? filasPasadas.get(i) : null;
            for (int s = 0; fs != null && s < fs.size(); s++) {
                // si la otra pasada dio la misma nota, no se repite
                int numPasada = (int) fs.get(s)[0];
                JSONObject nPasada = (JSONObject) fs.get(s)[1];
                // A null entry means that pass had no matching note; such an entry is never
                // skipped and shows as "sin nota".
                if (nPasada != null && Almacen.clave(nPasada).equals(Almacen.clave(nota))) continue;
                GiroView gm = new GiroView(this);
                if (nPasada != null && !nPasada.optString("grado").isEmpty()) {
                    gm.nota(nPasada.optString("grado"), nPasada.optString("lado"));
                    gm.color(MapaView.color(nPasada.optString("grado")));
                } else gm.setVisibility(View.INVISIBLE);
                LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(Ui.dp(this, 34), Ui.dp(this, 46));
                mp.leftMargin = Ui.dp(this, 8); mp.rightMargin = Ui.dp(this, 12);
                fila.addView(gm, mp);
                LinearLayout col = new LinearLayout(this);
                col.setOrientation(LinearLayout.VERTICAL);
                // numPasada is a pass number starting at 1, so the pass object sits at numPasada−1.
                boolean esPrueba = pasadas.optJSONObject(numPasada - 1).optBoolean("prueba");
                col.addView(Ui.texto(this, numPasada + "ª pasada"
                    + (esPrueba ? " · prueba" : "")
                    + (nPasada != null && nPasada.optBoolean("aceptada") ? " · ✓ aceptada" : ""),
                    11, -670440, true));
                col.addView(Ui.texto(this, nPasada == null ? "sin nota" : nPasada.optString("texto"),
                    18, nPasada == null ? -6642771 : -670440, true));
                // lo técnico que se midió en esa pasada
                if (nPasada != null) col.addView(Ui.texto(this,
                    nPasada.optInt("maximo") + "° · " + nPasada.optInt("metros") + " m",
                    12, -6642771, false));
                fila.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
            }
            // Only first-pass notes open the editor, and they are edited by index in that same
            // array; rows recorded only on later passes cannot be tapped.
            if (i >= 0) { final JSONArray notas1F = notas1; fila.setOnClickListener(v -> editar(notas1F, i)); }
            lista.addView(fila);
        }
        cuerpo.addView(lista);
        TextView pie = Ui.texto(this,
            "Toca una nota para cambiarla o borrarla.", 12, -6642771, false);
        pie.setGravity(Gravity.CENTER); pie.setPadding(0, Ui.dp(this, 10), 0, 0);
        cuerpo.addView(pie);
    }

    /** Lado, grado y modificadores de una nota, para compararla con otra. */
    private static String clave(JSONObject nota) {
        StringBuilder s = new StringBuilder(nota.optString("lado")).append(' ')
            .append(nota.optString("grado"));
        JSONArray mods = nota.optJSONArray("mods");
        for (int i = 0; mods != null && i < mods.length(); i++)
            s.append('·').append(mods.optString(i));
        return s.toString();
    }

    /** Cambiar el texto de una nota o borrarla. */
    private void editar(JSONArray notas, int i) {
        // i is the note's position when the list was drawn; every change saves and repaints, so
        // indices are rebuilt before the next edit.
        JSONObject n = notas.optJSONObject(i);
        EditText campo = Ui.campo(this, "Nota", false);
        campo.setText(n.optString("texto"));
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Nota " + n.optInt("n")).setView(campo)
            .setNeutralButton("Borrar", (d, w) -> { notas.remove(i); guardar(); })
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Guardar", (d, w) -> {
                // The text is trimmed and upper-cased, and "editada" is set so the table regrade
                // in pintar skips this note afterwards.
                try { n.put("texto", campo.getText().toString().trim().toUpperCase())
                       .put("editada", true); } catch (Exception e) { }
                guardar(); })
            .show();
    }

    /**
     * Saves the current tramo and redraws; every edit on this screen ends here.
     */
    private void guardar() { Almacen.guardar(this, tramo); pintar(); }

    /** El cuaderno entero en texto, para compartirlo. */
    private void compartir() {
        JSONArray pasadas = tramo.optJSONArray("pasadas");
        // With no passes, nothing is shared and no message is shown.
        if (pasadas == null || pasadas.length() == 0) return;
        StringBuilder s = new StringBuilder("CM Anota · ")
            .append(tramo.optString("nombre")).append("\n");
        if (!tramo.optString("rally").isEmpty())
            s.append(tramo.optString("rally")).append("\n");
        // la tabla de grados actual
        int[] lim = Ajustes.limites(this);
        // The first limit labels straight sections and each further limit labels NOTAS[i]; the
        // last limit is repeated as the hairpin threshold. Example with limits {a, b, c}: "recta
        // <a° · NOTAS[1] <b° · NOTAS[2] <c° · HORQ ≥c°".
        s.append("Tabla: recta <").append(lim[0]).append("°");
        for (int i = 1; i < lim.length; i++) s.append(" · ").append(Ajustes.NOTAS[i])
            .append(" <").append(lim[i]).append("°");
        s.append(" · HORQ ≥").append(lim[lim.length - 1]).append("°\n");
        for (int p = 0; p < pasadas.length(); p++) {
            JSONObject pa = pasadas.optJSONObject(p);
            JSONArray notas = pa.optJSONArray("notas");
            // Uses the pass's own "n", falling back to its position starting at 1. The length
            // comes from "metros" converted to km.
            s.append("\n== Pasada ").append(pa.optInt("n", p + 1))
                .append(pa.optBoolean("prueba") ? " · prueba" : "")
                .append(" · ").append(Almacen.km(pa.optDouble("metros", 0) / 1000))
                .append(" km · ").append(notas == null ? 0 : notas.length())
                .append(" notas ==\n");
            if (notas == null) continue;
            for (int i = 0; i < notas.length(); i++) {
                JSONObject n = notas.optJSONObject(i);
                s.append(Almacen.km(n.optDouble("km"))).append("  ")
                    .append(n.optString("texto"));
                // lo técnico va a continuación
                if (n.has("maximo")) {
                    s.append("  | máx ").append(n.optInt("maximo")).append("° entrada ")
                        .append(n.optInt("entrada")).append("° · ")
                        .append(n.optInt("metros")).append(" m");
                    if (n.optInt("giro", -1) >= 0)
                        s.append(" · giro ").append(n.optInt("giro")).append("°");
                    if (n.optInt("r_ini") > 0)
                        s.append(" · G ").append(n.optInt("r_ini"))
                            .append("→").append(n.optInt("r_fin"));
                    if (n.optDouble("g") > 0)
                        s.append(" · ").append(n.optDouble("g")).append("g");
                    if (n.optInt("antes") > 0)
                        s.append(" · recta antes ").append(n.optInt("antes")).append(" m");
                    // "tabla:" is added only when the note has a grade and the current table would
                    // give a different one.
                    String deTabla = n.optString("grado").isEmpty() ? "" :
                        Detector.gradoTabla(lim, n.optInt("maximo"));
                    if (!deTabla.isEmpty() && !deTabla.equals(n.optString("grado")))
                        s.append(" · tabla: ").append(deTabla);
                }
                if (n.has("antes_era")) s.append(" · antes era ").append(n.optString("antes_era"));
                if (n.optBoolean("editada")) s.append(" · editada a mano");
                s.append("\n");
            }
        }
        // Sent as plain text through the system chooser, so the user picks the receiving app.
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, s.toString()), "Compartir notas"));
    }

    /** Traza de una pasada con las notas como wpt. Se guarda en Descargas
        con MediaStore. */
    private void guardarGpx(JSONObject pasada) {
        if (pasada == null) return;
        JSONArray traza = pasada.optJSONArray("traza");
        JSONArray notas = pasada.optJSONArray("notas");
        // A track needs at least two GPS points; otherwise a notice is shown and nothing is
        // written.
        if (traza == null || traza.length() < 2) {
            Ui.aviso(this, "Sin trazado",
                "Esta pasada no tiene puntos de GPS."); return; }
        if (notas == null) notas = new JSONArray();
        StringBuilder gpx = new StringBuilder();
        gpx.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            .append("<gpx version=\"1.1\" creator=\"CM Anota\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
        // Waypoints are written before the track, following the element order the GPX 1.1 schema
        // requires.
        for (int i = 0; i < notas.length(); i++) {
            JSONObject n = notas.optJSONObject(i);
            if (n.optDouble("lat") == 0) continue;   // nota sin GPS válido
            gpx.append("<wpt lat=\"").append(n.optDouble("lat"))
                .append("\" lon=\"").append(n.optDouble("lon")).append("\"><name>")
                .append(esc(n.optString("texto"))).append("</name></wpt>\n");
        }
        gpx.append("<trk><name>").append(esc(tramo.optString("nombre")))
            .append("</name><trkseg>\n");
        // Point times are epoch milliseconds and are formatted in UTC with a trailing Z.
        java.text.SimpleDateFormat isoUtc = new java.text.SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US);
        isoUtc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        for (int i = 0; i < traza.length(); i++) {
            JSONArray pt = traza.optJSONArray(i);   // 0 lat, 1 lon, 2 altura, 4 hora en ms
            gpx.append("<trkpt lat=\"").append(pt.optDouble(0))
                .append("\" lon=\"").append(pt.optDouble(1)).append("\"><ele>")
                .append(pt.optDouble(2)).append("</ele><time>")
                .append(isoUtc.format(new java.util.Date(pt.optLong(4))))
                .append("</time></trkpt>\n");
        }
        gpx.append("</trkseg></trk>\n</gpx>\n");
        // Every run of characters outside A–Z, a–z and 0–9 becomes one "_". Example: stage "Coll
        // de Pal", pass 2 gives "CMAnota_Coll_de_Pal_2.gpx"; accented letters are replaced too.
        String nombre = "CMAnota_" + tramo.optString("nombre").replaceAll("[^A-Za-z0-9]+", "_")
            + "_" + pasada.optInt("n") + ".gpx";
        // MediaStore.Downloads exists only from API 29, so older devices get a notice instead; the
        // GPX text built above is then discarded.
        if (android.os.Build.VERSION.SDK_INT < 29) {
            Ui.aviso(this, "No disponible",
                "Guardar en Descargas necesita Android 10 o posterior."); return; }
        try {
            android.content.ContentValues v = new android.content.ContentValues();
            v.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, nombre);
            v.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "application/gpx+xml");
            // The Downloads entry is created first and its stream written afterwards. Any failure
            // is reported with the exception message, shown as "null" when there is none.
            Uri uri = getContentResolver().insert(
                android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
            try (java.io.OutputStream out = getContentResolver().openOutputStream(uri)) {
                out.write(gpx.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            Ui.aviso(this, "Guardado", nombre + " está en Descargas.");
        } catch (Exception e) {
            Ui.aviso(this, "No se pudo guardar", String.valueOf(e.getMessage()));
        }
    }
    /**
     * "&" is replaced first so that the entities added for "<" and ">" are not escaped again.
     * Example: "A&B<" becomes "A&amp;B&lt;". It is used only for element text, never inside
     * attribute values.
     */
    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }
}
