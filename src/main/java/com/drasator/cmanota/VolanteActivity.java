/*
 * Builds a settings screen that reads every value from Ajustes and writes each change straight
 * back to it. onCreate sets up the frame and its two bottom buttons once. pintar empties cuerpo
 * and rebuilds all rows from the stored values, and almost every control calls it again after
 * saving, so derived figures stay current. If the Intent carries a "clave" extra, the screen shows
 * only that stage's maximum speed and pass count and offers a link back to the general screen. The
 * dictionary and junction symbols are edited in dialogs built by editarPalabra and editarUnion,
 * which also end by calling pintar.
 */
package com.drasator.cmanota;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Ajusta el volante al móvil concreto y a cómo se gira. */
public class VolanteActivity extends Activity {

    /**
     * Callback that receives the new integer after a stepper or radio change; each caller passes a
     * lambda that stores it in Ajustes.
     */
    interface Cambio { void poner(int valor); }

    /**
     * Container that pintar empties and refills on every rebuild; it is assigned in onCreate
     * before the first pintar call.
     */
    private LinearLayout cuerpo;
    /**
     * Holds the dialog most recently opened by editarPalabra or editarUnion; nothing in this class
     * reads it back.
     */
    AlertDialog ultimoDialogo;

    @Override
    protected void onCreate(Bundle guardado) {
        super.onCreate(guardado);
        Obligatoria.iniciar(this);

        // The refresh lambda shows a Cargando indicator, rebuilds the screen, then removes the
        // indicator 900 ms later through cuerpo's message queue. The first array element becomes
        // cuerpo and the second receives the bottom buttons.
        LinearLayout[] partes = Ui.armazon(this,
            () -> { Cargando h = Cargando.poner(this, "Actualizando…"); pintar();
                cuerpo.postDelayed(() -> Cargando.quitar(h), 900); });
        cuerpo = partes[0];
        Button atras = Ui.boton(this, "Atrás", false);
        Button probar = Ui.boton(this, "Probar", true);
        // Weights 1 and 1.6 make Probar wider than Atrás when both are visible.
        Ui.ponAbajo(partes[1], atras, 1f);
        Ui.ponAbajo(partes[1], probar, 1.6f);
        atras.setOnClickListener(v -> finish());

        // In per-stage mode the test hint does not apply, so the button is hidden; its listener is
        // still attached but cannot be reached.
        if (getIntent().getStringExtra("clave") != null) probar.setVisibility(View.GONE);
        probar.setOnClickListener(v -> Ui.aviso(this, "Cómo probar",
            "Ve a Tramos › Móvil › «Nuevo». Gira el móvil como si fuera el volante: verás los grados y la nota."));

        // First build; cuerpo must already be assigned above, because pintar starts by clearing
        // it.
        pintar();
    }

    private void pintar() {
        // The whole view is rebuilt from scratch each time, so no control keeps state between
        // calls; values always come fresh from Ajustes.
        cuerpo.removeAllViews();

        // Si viene una clave de tramo, esto ya no son parámetros generales
        // sino los de este tramo: su velocidad máxima y sus pasadas.
        String clave = getIntent().getStringExtra("clave");
        // Stage mode stops with the return at the end of this block, so none of the general
        // sections below are added.
        if (clave != null) {
            String nombre = getIntent().getStringExtra("tramo");
            String rally = getIntent().getStringExtra("rally");
            cuerpo.addView(Ui.texto(this, "Ajustes del tramo", 22, -1117708, true));
            // The subtitle reads "rally · stage" when a rally name exists; null values become
            // empty strings, so with neither extra the line is blank.
            cuerpo.addView(Ui.texto(this,
                (rally == null || rally.isEmpty() ? "" : rally + " · ") + (nombre == null ? "" : nombre),
                13, -6642771, false));

            cuerpo.addView(Ui.etiqueta(this,
                rally == null || rally.isEmpty() ? "Este tramo" : "Este rally"));
            LinearLayout caja = Ui.bloque(this);
            // Speed goes from 20 to 200 in steps of 10; at 200, pressing + computes min(200, 210)
            // and stays at 200.
            caja.addView(pasoU("Máx.",
                "velocidad máxima: preaviso desde el 85 % y aviso al pasarla",
                Ajustes.velMax(this, clave), 10, 20, 200, " km/h",
                v -> Ajustes.velMax(this, clave, v)));
            caja.addView(Ui.raya(this));
            // Passes go from 0 to 9 in steps of 1; 0 is shown as "sin límite" because the unit
            // string is empty.
            caja.addView(pasoU("Pasadas", "permitidas en el reconocimiento",
                Ajustes.pasadasMax(this, clave), 1, 0, 9, "",
                v -> Ajustes.pasadasMax(this, clave, v)));
            cuerpo.addView(caja);

            cuerpo.addView(Ui.etiqueta(this, "Para todos los tramos"));
            LinearLayout opciones = Ui.bloque(this);
            LinearLayout lGen = dosLineas("Parámetros generales  ›",
                "Volante, grados de cada nota, larga, uniones, palabras y alarma", -6642771);
            // The Intent carries no "clave" extra, so the new instance opens in general mode.
            lGen.setOnClickListener(v -> startActivity(new Intent(this, VolanteActivity.class)));
            opciones.addView(lGen);
            cuerpo.addView(opciones);
            return;
        }

        cuerpo.addView(Ui.texto(this, "Parámetros", 22, -1117708, true));
        cuerpo.addView(Ui.texto(this,
            "Pon el móvil en el soporte del volante, con la pantalla hacia ti. "
            + "En el tramo, con las ruedas rectas, pulsa «Cero».",
            13, -6642771, false));

        cuerpo.addView(Ui.etiqueta(this, "Giro del volante → nota"));
        LinearLayout bloque = Ui.bloque(this);

        // One limit per note in Ajustes.NOTAS; index 0 is labelled "menos de" and the others
        // "hasta".
        int[] limites = Ajustes.limites(this);
        for (int i = 0; i < limites.length; i++) {
            if (i > 0) bloque.addView(Ui.raya(this));
            // El paso se limita para que las notas no se crucen.
            final int min = i > 0 ? limites[i - 1] + 5 : 0;
            final int max = i + 1 < limites.length ? limites[i + 1] - 5 : 999;
            final int que = i;
            // The clamp runs inside the callback, not in paso, so the stored value is the clamped
            // one; paso's own copy is lost when pintar rebuilds.
            bloque.addView(paso(Ajustes.NOTAS[i], i == 0 ? "menos de" : "hasta", limites[i], 5,
                v -> Ajustes.limite(this, que, Math.max(min, Math.min(max, v)))));
        }
        bloque.addView(Ui.raya(this));
        // The last band has no upper limit; it covers anything above the final stored limit.
        bloque.addView(Ui.fila(this, "HORQ",
            "más de " + limites[limites.length - 1] + "°", -1117708));

        bloque.addView(Ui.raya(this));
        LinearLayout lDef = dosLineas("Volver a la tabla de siempre",
            "6: 10–20° · 5: 20–45° · 4: 45–90° · 3: 90–135° · 2: 135–180° · 1: 180–270°", -6642771);
        // Writes every default limit one by one, then restarts the activity with recreate so the
        // whole screen is rebuilt.
        lDef.setOnClickListener(v -> {
            for (int i = 0; i < Ajustes.POR_DEFECTO.length; i++)
                Ajustes.limite(this, i, Ajustes.POR_DEFECTO[i]);
            Toast.makeText(this, "Grados de la tabla puestos", Toast.LENGTH_SHORT).show();
            recreate();
        });
        bloque.addView(lDef);

        // Lo que la app ha aprendido de las correcciones, visible y reversible.
        bloque.addView(Ui.raya(this));
        int[] aprendidos = Ajustes.aprendidos(this);
        StringBuilder qDigo = new StringBuilder();
        // Consecutive learned limits are paired into ranges labelled from NOTAS[1] on; {10, 20,
        // 45} gives "NOTAS[1]: 10–20° · NOTAS[2]: 20–45°". It assumes the array is no longer than
        // NOTAS.
        if (aprendidos != null)
            for (int i = 1; i < aprendidos.length; i++)
                qDigo.append(i > 1 ? " · " : "").append(Ajustes.NOTAS[i])
                    .append(": ").append(aprendidos[i - 1]).append("–").append(aprendidos[i]).append("°");
        bloque.addView(dosLineas("Tabla aprendida",
            aprendidos == null ? "todavía nada (corrige una curva arrastrando)" : qDigo.toString(),
            -670440));
        // The delete row appears only when something has been learned, so a null table never
        // offers it.
        if (aprendidos != null) {
            bloque.addView(Ui.raya(this));
            LinearLayout lOl = dosLineas("Borrar lo aprendido",
                "vuelve a usar solo la tabla de siempre", -6642771);
            lOl.setOnClickListener(v -> confirmar("¿Borrar lo aprendido?",
                "Se pierde la tabla que ha aprendido de tus correcciones.", () -> {
                    Ajustes.borrarAprendidos(this);
                    Toast.makeText(this, "Tabla aprendida borrada", Toast.LENGTH_SHORT).show();
                    recreate();
                }));
            bloque.addView(lOl);
        }
        cuerpo.addView(bloque);

        cuerpo.addView(Ui.etiqueta(this, "Se cierra y se abre"));
        LinearLayout bSensor = Ui.bloque(this);
        bSensor.addView(dosLineas("Con el sensor G",
            "Compara el radio de la curva al principio y al final (velocidad y fuerza lateral). En pruebas.",
            -9508960));
        cuerpo.addView(bSensor);

        // «Larga» por dos vías: con GPS por lo que gira y sin él por la
        // distancia recorrida.
        cuerpo.addView(Ui.etiqueta(this, "Larga y muy larga"));
        LinearLayout bLarga = Ui.bloque(this);
        bLarga.setPadding(Ui.dp(this, 10), Ui.dp(this, 4),
            Ui.dp(this, 10), Ui.dp(this, 4));
        CheckBox cbLarga = casilla("Marcar LARGA y MUY LARGA en las notas", Ajustes.largaActiva(this));
        // The listener is attached after casilla has set the initial check, so building the screen
        // does not save or repaint. Toggling it rebuilds the screen so the two tables below appear
        // or vanish.
        cbLarga.setOnCheckedChangeListener((b, v) -> { Ajustes.largaActiva(this, v); pintar(); });
        bLarga.addView(cbLarga);
        cuerpo.addView(bLarga);

        // Both tables below exist only while LARGA marking is on.
        if (Ajustes.largaActiva(this)) {
            cuerpo.addView(Ui.texto(this,
                "Con buen GPS: por lo que gira el coche en la curva. LARGA desde 1,5 veces su giro normal; MUY LARGA desde 2,2 veces.",
                12, -6642771, false));
            LinearLayout bG = Ui.bloque(this);
            for (int i = 0; i < Detector.ORDEN.length; i++) {
                if (i > 0) bG.addView(Ui.raya(this));
                final int que = i;
                int cual = Ajustes.giroNormal(this, i);
                String n = Detector.ORDEN[i];
                // The derived thresholds are recomputed on every rebuild. A normal turn of 90°
                // gives LARGA at round(135.0) = 135° and MUY at round(198.0) = 198°.
                String medio = "giro normal · LARGA " + Math.round(1.5f * cual)
                    + "° · MUY " + Math.round(cual * 2.2f) + "°";
                // The label contains no "(m)", so paso appends a degree sign; steps are 5°.
                bG.addView(paso(n, medio, cual, 5,
                    v -> Ajustes.giroNormal(this, que, v)));
            }
            cuerpo.addView(bG);

            TextView sinGps = Ui.texto(this,
                "Sin datos del GPS en esa curva: por los metros que dura. MUY LARGA desde 1,65 veces los de LARGA.",
                12, -6642771, false);
            sinGps.setPadding(0, Ui.dp(this, 10), 0, 0);
            cuerpo.addView(sinGps);
            LinearLayout bM = Ui.bloque(this);
            for (int i = 0; i < Detector.ORDEN.length; i++) {
                if (i > 0) bM.addView(Ui.raya(this));
                final int que = i;
                int cual = Ajustes.largaMetros(this, i);
                String n = Detector.ORDEN[i];
                // MUY LARGA by distance is 1.65 times the LARGA metres; 100 m gives 165 m. It is
                // shown only as text, not stored.
                int muy = Math.round(cual * 1.65f);
                // The "(m)" in the label makes paso show the value without a degree sign; steps
                // are 10 m.
                bM.addView(paso(n, "LARGA desde (m) · MUY " + muy + " m", cual, 10,
                    v -> Ajustes.largaMetros(this, que, v)));
            }
            cuerpo.addView(bM);
        }

        cuerpo.addView(Ui.etiqueta(this, "Uniones"));
        LinearLayout bu = Ui.bloque(this);
        // Both junction distances use labels with "(m)", so they show as plain metres in steps of
        // 5 and cannot go below 0.
        bu.addView(paso("CON", "entre dos curvas, recta de menos de (m)", Ajustes.con(this), 5,
            v -> Ajustes.con(this, v)));
        bu.addView(Ui.raya(this));
        bu.addView(paso("PARA", "entre dos curvas, recta de menos de (m)", Ajustes.para(this), 5,
            v -> Ajustes.para(this, v)));
        cuerpo.addView(bu);

        cuerpo.addView(Ui.etiqueta(this, "Diccionario: palabras más usadas"));
        LinearLayout bd = Ui.bloque(this);
        // Each entry is a three-string array of word, meaning and symbol, and the list index is
        // what editarPalabra receives.
        List<String[]> palabras = Ajustes.diccionario(this);
        for (int i = 0; i < palabras.size(); i++) {
            if (i > 0) bd.addView(Ui.raya(this));
            final int que = i;
            String[] p = palabras.get(i);
            LinearLayout fila = Ui.fila(this, p[0] + "   " + p[1], "›", -6642771);
            // The symbol preview is inserted at index 0, so it sits before the row's text.
            Simbolo.Vista s = new Simbolo.Vista(this, p[2]);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                Ui.dp(this, 34), Ui.dp(this, 34));
            sp.rightMargin = Ui.dp(this, 12);
            s.setBackground(Ui.redondo(this, -14999770, 8, 0));
            fila.addView(s, 0, sp);
            fila.setOnClickListener(v -> editarPalabra(que));
            bd.addView(fila);
        }
        bd.addView(Ui.raya(this));
        LinearLayout nueva = Ui.fila(this, "+ Palabra nueva", null, 0);
        // Passing -1 tells editarPalabra to start from an empty entry and append on save.
        nueva.setOnClickListener(v -> editarPalabra(-1));
        bd.addView(nueva);
        cuerpo.addView(bd);
        cuerpo.addView(Ui.texto(this,
            "Salen debajo de la nota al grabar: un toque y se añaden a la última curva. "
            + "Toca una palabra para cambiarla o ponerle su símbolo (escrito o dibujado).",
            12, -6642771, false));

        cuerpo.addView(Ui.etiqueta(this, "Prueba de voz"));
        LinearLayout bv = Ui.bloque(this);
        LinearLayout abrirVoz = Ui.fila(this, "Abrir la prueba de voz", "›", -6642771);
        // Opens the recording screen with the "pruebaVoz" flag set to true.
        abrirVoz.setOnClickListener(v -> startActivity(new Intent(this, GrabarActivity.class)
            .putExtra("pruebaVoz", true)));
        bv.addView(abrirVoz);
        // Palabras que ha aprendido a entender de la voz, con opción de olvidarlas.
        Map<String, String> alias = Ajustes.aliasVoz(this);
        // The learned-voice row appears only when there is at least one alias.
        if (!alias.isEmpty()) {
            bv.addView(Ui.raya(this));
            StringBuilder oidas = new StringBuilder();
            // Each alias is shown as «heard word» = mapped word, with the key in lower case; the
            // order follows the map's iteration order.
            for (Map.Entry<String, String> e : alias.entrySet())
                oidas.append(oidas.length() == 0 ? "" : " · ").append("«")
                    .append(e.getKey().toLowerCase()).append("» = ").append(e.getValue());
            LinearLayout olvidar = Ui.fila(this, "Aprendido: " + oidas, "Olvidar", -34192);
            olvidar.setOnClickListener(v -> confirmar("¿Olvidar lo aprendido de tu voz?",
                "Las palabras que ha aprendido a entenderte se pierden.", () -> {
                    // After forgetting, the rebuild finds an empty map, so this row disappears.
                    Ajustes.olvidarVoz(this);
                    pintar();
                }));
            bv.addView(olvidar);
        }
        cuerpo.addView(bv);
        cuerpo.addView(Ui.texto(this,
            "Di «nota» y la palabra («nota sucio»). En el cuadro sale lo que se oye y lo que se anotaría. "
            + "Si no entiende una palabra, toca el botón de la palabra buena y queda aprendida.",
            12, -6642771, false));

        // Qué símbolo lleva cada unión; se puede escribir o dibujar con el dedo.
        cuerpo.addView(Ui.etiqueta(this, "Símbolos de las uniones"));
        LinearLayout bj = Ui.bloque(this);
        // One row per junction type; the union name is captured per iteration so each row edits
        // its own symbol.
        for (int i = 0; i < Ajustes.UNIONES.length; i++) {
            if (i > 0) bj.addView(Ui.raya(this));
            final String u = Ajustes.UNIONES[i];
            LinearLayout fila = Ui.fila(this, u, "›", -6642771);
            Simbolo.Vista s = new Simbolo.Vista(this, Ajustes.simboloUnion(this, u));
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                Ui.dp(this, 34), Ui.dp(this, 34));
            sp.rightMargin = Ui.dp(this, 12);
            s.setBackground(Ui.redondo(this, -14999770, 8, 0));
            fila.addView(s, 0, sp);
            fila.setOnClickListener(v -> editarUnion(u));
            bj.addView(fila);
        }
        // Vista previa con todos juntos.
        bj.addView(Ui.raya(this));
        LinearLayout prueba = new LinearLayout(this);
        prueba.setOrientation(LinearLayout.VERTICAL);
        prueba.setPadding(Ui.dp(this, 14), Ui.dp(this, 10),
            Ui.dp(this, 14), Ui.dp(this, 10));
        prueba.addView(Ui.texto(this,
            "Así queda una nota (IZQ 5 PARA DER 4 CON IZQ 3, 80 m):", 12, -6642771, false));
        // Shows the first line that Simbolo.lineas produces from the three-curve example, so
        // edited junction symbols can be checked together.
        prueba.addView(new Simbolo.VistaLinea(this,
            Simbolo.lineas(this, ejemploUniones()).get(0)));
        bj.addView(prueba);
        cuerpo.addView(bj);
        cuerpo.addView(Ui.texto(this,
            "La curva que va CON o PARA la anterior es la misma nota: van en la misma línea.",
            12, -6642771, false));

        cuerpo.addView(Ui.etiqueta(this, "Alarma de velocidad · preaviso"));
        // Base id 1000 for this group and 2000 for the warning group below keep the radio ids of
        // the two groups apart on the same screen.
        cuerpo.addView(sonidos(1000, Ajustes.alarma(this), v -> Ajustes.alarma(this, v)));
        cuerpo.addView(Ui.texto(this,
            "Suena desde el 85 % de la velocidad máxima del rally (70 si la máxima es 80) hasta que bajas.",
            12, -6642771, false));

        cuerpo.addView(Ui.etiqueta(this, "Alarma de velocidad · aviso"));
        cuerpo.addView(sonidos(2000, Ajustes.alarmaAviso(this),
            v -> Ajustes.alarmaAviso(this, v)));
        cuerpo.addView(Ui.texto(this,
            "Suena en cuanto pasas de la velocidad máxima del rally, en vez del preaviso. Mejor un sonido distinto.",
            12, -6642771, false));

        cuerpo.addView(Ui.etiqueta(this, "Si dos pasadas leen distinto una curva"));
        LinearLayout bd2 = Ui.bloque(this);
        RadioGroup rd2 = new RadioGroup(this);
        rd2.setPadding(Ui.dp(this, 10), Ui.dp(this, 4),
            Ui.dp(this, 10), Ui.dp(this, 4));
        String[] etiquetas = {
            "Conservadora: la de número más bajo (más cerrada)",
            "Optimista: la de número más alto (más abierta)" };
        // Ids 3000 and 3001 map to conservative and optimistic; they stay clear of the alarm
        // groups' 1000 and 2000 bases.
        for (int i = 0; i < 2; i++) {
            RadioButton rb = new RadioButton(this);
            rb.setId(3000 + i);
            rb.setText(etiquetas[i]);
            rb.setTextColor(-1117708);
            rb.setTextSize(15);
            rb.setPadding(Ui.dp(this, 8), Ui.dp(this, 10),
                0, Ui.dp(this, 10));
            rd2.addView(rb);
        }
        // The initial check is set before the listener is attached, so building the screen does
        // not write the preference.
        rd2.check(Ajustes.conservadora(this) ? 3000 : 3001);
        rd2.setOnCheckedChangeListener((g, id) -> Ajustes.conservadora(this, id == 3000));
        bd2.addView(rd2);
        cuerpo.addView(bd2);
        cuerpo.addView(Ui.texto(this,
            "Se usa al hacer la pasada buena con varias pasadas. Por omisión, conservadora.",
            12, -6642771, false));

        cuerpo.addView(Ui.etiqueta(this, "Otros"));
        LinearLayout bo = Ui.bloque(this);
        bo.setPadding(Ui.dp(this, 10), Ui.dp(this, 4),
            Ui.dp(this, 10), Ui.dp(this, 4));
        // These two checkboxes only store their value; unlike the LARGA box they do not rebuild
        // the screen.
        CheckBox cb = casilla("Invertir sentido (si al girar a la derecha marca izquierda)", Ajustes.invertir(this));
        cb.setOnCheckedChangeListener((b, v) -> Ajustes.invertir(this, v));
        bo.addView(cb);
        CheckBox cbVoz = casilla("Decir cada nota en voz alta al grabarla", Ajustes.hablar(this));
        cbVoz.setOnCheckedChangeListener((b, v) -> Ajustes.hablar(this, v));
        bo.addView(cbVoz);
        cuerpo.addView(bo);

        Button reset = Ui.boton(this, "Volver a los valores de fábrica", false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this, 14);
        cuerpo.addView(reset, lp);
        // After confirmation the stored settings are reset and the screen is rebuilt from them.
        reset.setOnClickListener(v -> confirmar("¿Volver a los valores de fábrica?",
                "Se pierden los ajustes del volante y de las notas.", () -> {
            Ajustes.restablecer(this);
            pintar();
        }));
    }

    /** Pide confirmación antes de hacer la acción. */
    private void confirmar(String titulo, String cuerpo, Runnable hacer) {
        // Cancel has no listener and just closes the dialog; only "Sí" runs the action.
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(titulo).setMessage(cuerpo)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Sí", (d, w) -> hacer.run())
            .show();
    }

    /** Añade o edita una palabra del diccionario. -1 = palabra nueva. */
    private void editarPalabra(int que) {
        // An index outside the list, including -1, starts from three empty strings.
        List<String[]> todas = Ajustes.diccionario(this);
        String[] p = que >= 0 && que < todas.size() ? todas.get(que) : new String[]{"", "", ""};

        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(Ui.dp(this, 20), Ui.dp(this, 8),
            Ui.dp(this, 20), 0);
        EditText et0 = Ui.campo(this, "Palabra (p. ej. OJO)", false);
        et0.setText(p[0]);
        EditText et1 = Ui.campo(this, "Qué significa (p. ej. cuidado)", false);
        et1.setText(p[1]);
        EditText et2 = Ui.campo(this, "Símbolo escrito (p. ej. Ø, FF, NC)", false);
        // A drawn symbol cannot be shown as text, so the field stays empty and the drawing goes to
        // the canvas instead.
        if (!Simbolo.esDibujo(p[2])) et2.setText(p[2]);
        form.addView(et0);
        LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(-1, -2);
        lp0.topMargin = Ui.dp(this, 8);
        form.addView(et1, lp0);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(-1, -2);
        lp2.topMargin = Ui.dp(this, 8);
        form.addView(et2, lp2);

        // Si se traza algo, gana al texto; si se deja vacío, manda lo escrito.
        form.addView(Ui.texto(this, "O dibújalo con el dedo:", 13, -6642771, false),
            marginParams(10));
        Simbolo.Lienzo lienzo = new Simbolo.Lienzo(this,
            Simbolo.esDibujo(p[2]) ? p[2] : "");
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
            Ui.dp(this, 160), Ui.dp(this, 160));
        ll.topMargin = Ui.dp(this, 6);
        ll.gravity = Gravity.CENTER_HORIZONTAL;
        form.addView(lienzo, ll);
        Button borrarDib = Ui.boton(this, "Borrar dibujo", false);
        borrarDib.setOnClickListener(v -> lienzo.borrar());
        LinearLayout.LayoutParams lpb = new LinearLayout.LayoutParams(-2, -2);
        lpb.topMargin = Ui.dp(this, 6);
        lpb.gravity = Gravity.CENTER_HORIZONTAL;
        form.addView(borrarDib, lpb);

        // As soon as the canvas holds strokes, the text field is cleared, so the two forms of the
        // symbol are not shown at once.
        lienzo.alCambiar = () -> {
            if (!lienzo.vacio()) et2.setText("");
        };

        form.addView(Ui.texto(this,
            "Si dibujas, se guarda el dibujo en vez del texto.", 12, -6642771, false),
            marginParams(6));

        ScrollView sv = new ScrollView(this);
        sv.addView(form);
        AlertDialog.Builder b = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(que >= 0 ? "Palabra del diccionario" : "Palabra nueva")
            .setView(sv)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton(que >= 0 ? "Guardar" : "Añadir", (d, w) -> {
                // The word is trimmed and upper-cased; an empty word closes the dialog without
                // saving anything.
                String pal = et0.getText().toString().trim().toUpperCase();
                if (pal.isEmpty()) return;
                // A non-empty drawing takes priority; otherwise the typed text goes through
                // Simbolo.limpio.
                String sim = lienzo.vacio()
                    ? Simbolo.limpio(et2.getText().toString()) : lienzo.codigo();
                // The list is read again here instead of reusing todas, and the index is checked
                // against it before it replaces an entry; otherwise the entry is appended.
                List<String[]> lista = Ajustes.diccionario(this);
                String[] nueva = { pal, et1.getText().toString().trim(), sim };
                if (que >= 0 && que < lista.size()) lista.set(que, nueva);
                else lista.add(nueva);
                Ajustes.diccionario(this, lista);
                pintar();
            });
        if (que >= 0)
            b.setNeutralButton("Quitar", (d, w) -> {
                List<String[]> lista = Ajustes.diccionario(this);
                if (que < lista.size()) lista.remove(que);
                Ajustes.diccionario(this, lista);
                pintar();
            });
        ultimoDialogo = b.show();
    }

    /** Tres curvas de ejemplo unidas con PARA y CON. */
    static JSONArray ejemploUniones() {
        // Builds the example "IZQ 5 PARA DER 4 CON IZQ 3, 80 m": the link is stored on the later
        // curve, and the third curve carries 80 as "despues".
        JSONArray curvas = new JSONArray();
        try {
            curvas.put(new JSONObject().put("lado", "IZQ").put("grado", "5"));
            curvas.put(new JSONObject().put("lado", "DER").put("grado", "4").put("enlace", "PARA"));
            curvas.put(new JSONObject().put("lado", "IZQ").put("grado", "3")
                .put("enlace", "CON").put("despues", 80));
        } catch (Exception ignorar) {}
        return curvas;
    }

    /** Edita el símbolo de una unión: escrito o dibujado. */
    private void editarUnion(String union) {
        String actual = Ajustes.simboloUnion(this, union);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(Ui.dp(this, 20), Ui.dp(this, 8),
            Ui.dp(this, 20), 0);
        EditText texto = Ui.campo(this, "Símbolo escrito (p. ej. →, /)", false);
        // Si estaba dibujado, no se puede mostrar como texto.
        if (!Simbolo.esDibujo(actual)) texto.setText(actual);
        form.addView(texto);

        form.addView(Ui.texto(this, "O dibújalo con el dedo:", 13, -6642771, false),
            marginParams(10));
        Simbolo.Lienzo lienzo = new Simbolo.Lienzo(this,
            Simbolo.esDibujo(actual) ? actual : "");
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
            Ui.dp(this, 160), Ui.dp(this, 160));
        ll.topMargin = Ui.dp(this, 6);
        ll.gravity = Gravity.CENTER_HORIZONTAL;
        form.addView(lienzo, ll);
        Button borrar = Ui.boton(this, "Borrar dibujo", false);
        borrar.setOnClickListener(v -> lienzo.borrar());
        LinearLayout.LayoutParams lpb = new LinearLayout.LayoutParams(-2, -2);
        lpb.topMargin = Ui.dp(this, 6);
        lpb.gravity = Gravity.CENTER_HORIZONTAL;
        form.addView(borrar, lpb);
        // Drawing anything clears the typed text, as in the word editor.
        lienzo.alCambiar = () -> {
            if (!lienzo.vacio()) texto.setText("");
        };

        ScrollView sv = new ScrollView(this);
        sv.addView(form);
        ultimoDialogo = new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Símbolo de " + union)
            .setView(sv)
            .setNegativeButton("Cancelar", null)
            .setNeutralButton("De fábrica", (d, w) -> {
                // Restores the factory symbol for this junction and rebuilds the screen so the row
                // and preview update.
                Ajustes.simboloUnionFabrica(this, union);
                pintar();
            })
            .setPositiveButton("Guardar", (d, w) -> {
                // A non-empty drawing wins; otherwise the typed text is passed unchanged.
                Ajustes.simboloUnion(this, union,
                    lienzo.vacio() ? texto.getText().toString() : lienzo.codigo());
                pintar();
            }).show();
    }

    /**
     * Full-width, wrap-height layout parameters with a top margin given in dp.
     */
    private LinearLayout.LayoutParams marginParams(int dp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this, dp);
        return lp;
    }

    /** Sonidos para elegir una alarma; cada uno se oye al elegirlo. */
    private LinearLayout sonidos(int idBase, int actual, Cambio alCambiar) {
        // One radio button per name in Alarma.NOMBRES, with id idBase plus its index, so the
        // checked id minus idBase is the sound index.
        LinearLayout caja = Ui.bloque(this);
        RadioGroup grupo = new RadioGroup(this);
        grupo.setPadding(Ui.dp(this, 10), Ui.dp(this, 4),
            Ui.dp(this, 10), Ui.dp(this, 4));
        for (int i = 0; i < Alarma.NOMBRES.length; i++) {
            RadioButton rb = new RadioButton(this);
            rb.setId(idBase + i);
            rb.setText(Alarma.NOMBRES[i] + "   ▶ escuchar");
            rb.setTextSize(16);
            rb.setTextColor(-1117708);
            rb.setButtonTintList(ColorStateList.valueOf(-840415));
            rb.setPadding(Ui.dp(this, 6), Ui.dp(this, 12),
                0, Ui.dp(this, 12));
            grupo.addView(rb);
        }
        // With idBase 1000 and a stored sound 2, button 1002 is checked. This happens before the
        // listener is attached, so the sound does not play while the screen is built.
        grupo.check(actual + idBase);
        grupo.setOnCheckedChangeListener((g, id) -> {
            // The choice is stored first and then played, so the sound heard is the one saved.
            int eleccion = id - idBase;
            alCambiar.poner(eleccion);
            // Se oye al instante.
            Alarma.probar(eleccion);
        });
        caja.addView(grupo);
        return caja;
    }

    /** Fila de dos líneas: título y detalle. */
    private LinearLayout dosLineas(String titulo, String detalle, int color) {
        // Vertical box with a bold 16 sp title and a 13 sp detail line in the given colour;
        // callers attach click listeners to the whole box.
        LinearLayout caja = new LinearLayout(this);
        caja.setOrientation(LinearLayout.VERTICAL);
        caja.setPadding(Ui.dp(this, 14), Ui.dp(this, 12),
            Ui.dp(this, 14), Ui.dp(this, 12));
        caja.addView(Ui.texto(this, titulo, 16, -1117708, true));
        TextView tv = Ui.texto(this, detalle, 13, color, false);
        tv.setPadding(0, Ui.dp(this, 3), 0, 0);
        caja.addView(tv);
        return caja;
    }

    /** Un valor con paso, mínimo, máximo y unidad propia; 0 sin unidad es «sin límite». */
    private LinearLayout pasoU(String nombre, String detalle, int valor, int paso,
                               int min, int max, String unidad, Cambio alCambiar) {
        LinearLayout fila = new LinearLayout(this);
        fila.setGravity(Gravity.CENTER_VERTICAL);
        fila.setPadding(Ui.dp(this, 14), Ui.dp(this, 8),
            Ui.dp(this, 10), Ui.dp(this, 8));
        fila.addView(Ui.texto(this, nombre, 15, -1117708, true),
            new LinearLayout.LayoutParams(Ui.dp(this, 96), -2));
        fila.addView(Ui.texto(this, detalle, 13, -6642771, false),
            new LinearLayout.LayoutParams(0, -2, 1));

        // A one-element array lets both click lambdas change the value they share.
        final int[] v = { valor };
        // Only 0 with no unit becomes "sin límite" in a smaller size; 0 km/h is shown as a number.
        TextView tv = Ui.texto(this,
            valor == 0 && unidad.isEmpty() ? "sin límite" : valor + unidad,
            valor == 0 && unidad.isEmpty() ? 13 : 17, -1117708, true);
        tv.setGravity(Gravity.CENTER);
        Button menos = mini("−"), mas = mini("+");
        // Each press clamps to [min, max], stores, and rebuilds. From 10 with step 10 and min 20,
        // − gives max(20, 0) = 20.
        menos.setOnClickListener(x -> { v[0] = Math.max(min, v[0] - paso); alCambiar.poner(v[0]); pintar(); });
        mas.setOnClickListener(x -> { v[0] = Math.min(max, v[0] + paso); alCambiar.poner(v[0]); pintar(); });
        fila.addView(menos);
        fila.addView(tv, new LinearLayout.LayoutParams(Ui.dp(this, 84), -2));
        fila.addView(mas);
        return fila;
    }

    /** Una fila con nota, condición, valor y botones − +. */
    private LinearLayout paso(String nota, String cond, int valor, int paso, Cambio alCambiar) {
        LinearLayout fila = new LinearLayout(this);
        fila.setGravity(Gravity.CENTER_VERTICAL);
        fila.setPadding(Ui.dp(this, 14), Ui.dp(this, 8),
            Ui.dp(this, 10), Ui.dp(this, 8));

        // Labels of up to two characters, such as note numbers, get a larger 22 sp size.
        TextView tn = Ui.texto(this, nota, nota.length() <= 2 ? 22 : 15, -1117708, true);
        fila.addView(tn, new LinearLayout.LayoutParams(Ui.dp(this, 96), -2));

        TextView tc = Ui.texto(this, cond, 13, -6642771, false);
        fila.addView(tc, new LinearLayout.LayoutParams(0, -2, 1));

        final int[] v = { valor };
        // A label containing "(m)" marks a distance, so no degree sign is added.
        TextView tv = Ui.texto(this, valor + (cond.contains("(m)") ? "" : "°"), 17, -1117708, true);
        tv.setGravity(Gravity.CENTER);

        Button menos = mini("−"), mas = mini("+");
        // Only a floor of 0 applies here; callers that need bounds, such as the note limits, clamp
        // inside their callback.
        menos.setOnClickListener(x -> { v[0] = Math.max(0, v[0] - paso); alCambiar.poner(v[0]); pintar(); });
        // There is no ceiling; the value grows by one step per press.
        mas.setOnClickListener(x -> { v[0] += paso; alCambiar.poner(v[0]); pintar(); });

        fila.addView(menos);
        fila.addView(tv, new LinearLayout.LayoutParams(Ui.dp(this, 56), -2));
        fila.addView(mas);
        return fila;
    }

    private Button mini(String t) {
        // A fixed 44 dp square button. Zeroing both minimum widths and the padding stops default
        // minimums from enlarging it, and removing the state-list animator drops the press
        // elevation animation.
        Button b = new Button(this);
        b.setText(t);
        b.setTextSize(20);
        b.setTextColor(-1117708);
        b.setBackground(Ui.redondo(this, -14275789, 10, 0));
        b.setStateListAnimator(null);
        b.setMinWidth(0); b.setMinimumWidth(0); b.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            Ui.dp(this, 44), Ui.dp(this, 44));
        b.setLayoutParams(lp);
        return b;
    }

    private CheckBox casilla(String texto, boolean marcada) {
        // Sets the initial checked state but no listener, so callers attach theirs afterwards and
        // the initial state triggers nothing.
        CheckBox cb = new CheckBox(this);
        cb.setText(texto);
        cb.setTextSize(15);
        cb.setTextColor(-1117708);
        cb.setChecked(marcada);
        cb.setButtonTintList(ColorStateList.valueOf(-840415));
        cb.setPadding(Ui.dp(this, 6), Ui.dp(this, 12), 0, Ui.dp(this, 12));
        return cb;
    }

}
