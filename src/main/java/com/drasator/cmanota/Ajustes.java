/*
 * Keeps every setting of the app in one private SharedPreferences file. Each value is read and
 * written through a pair of static overloads that share a key and a default. A getter returns the
 * stored value or a default held here, so nothing is written until a setter runs. The per-note
 * arrays share an index from 0 to 6 that lines up with NOTAS. Reading the limits or the dictionary
 * first applies one-off migrations guarded by boolean flags, and restablecer wipes those flags
 * too, so the migrations run again on the next read.
 */
package com.drasator.cmanota;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class Ajustes {

    private Ajustes() {
    }

    /**
     * Going through the application context means every caller reaches the same file, whichever
     * Context it passes.
     */
    private static SharedPreferences p(Context c) {
        return c.getApplicationContext()
                .getSharedPreferences("cmanota_ajustes", Context.MODE_PRIVATE);
    }

    /**
     * NOTAS, POR_DEFECTO, GIRO_NORMAL and LARGA_METROS all have seven entries with the same index,
     * and girosNormales and largasMetros hard-code that length as 7.
     */
    static final String[] NOTAS = {"RECTA", "6", "5", "4", "3", "2", "1"};

    static final int[] POR_DEFECTO = {10, 20, 45, 90, 135, 180, 270};

    static final String[] UNIONES = {"CON", "PARA"};

    static final float LARGA_X = 1.5f;
    static final float MUY_LARGA_X = 2.2f;
    static final float MUY_LARGA_METROS_X = 1.65f;

    static final int[] GIRO_NORMAL = {25, 35, 45, 60, 75, 90, 180};

    static final int[] LARGA_METROS = {150, 120, 90, 70, 50, 40, 35};

    /** Diccionario de fábrica: entradas `CODIGO|escrito` separadas por ';'. */
    static final String DICCIONARIO = "RAS|curva a ras (mantener = RAS MUCHO);SAR|sacrificar;FRENAR|frenar (mantener pulsado = FRENAR MUCHO);VISTO|se ve la salida;SUCIO|piso sucio (mantener = MUY SUCIO);SALTO|salto;RASANTE|cambio de rasante;SOL|sol de cara;PUENTE|puente;SE ESTRECHA|la carretera se estrecha;FE|con fe (a fondo aunque no se vea)";

    /** Límites por nota; migraciones v2 y v3 (una vez cada una). */
    static int[] limites(Context c) {
        // The v2 step deletes any stored lim0..lim6 once, so the loop below falls back to
        // POR_DEFECTO for every note.
        if (!p(c).getBoolean("lim_v2", false)) {
            SharedPreferences.Editor e = p(c).edit();
            for (int i = 0; i < POR_DEFECTO.length; i++) e.remove("lim" + i);
            e.putBoolean("lim_v2", true).apply();
        }
        int[] l = new int[POR_DEFECTO.length];
        for (int i = 0; i < l.length; i++)
            l[i] = p(c).getInt("lim" + i, POR_DEFECTO[i]);
        // v3: se vuelve a los de serie; si alguien los había tocado a mano,
        // se guardan como aprendidos.
        if (!p(c).getBoolean("lim_v3", false)) {
            SharedPreferences.Editor e = p(c).edit();
            // Example: if lim2 was stored as 50 instead of 45, the arrays differ, so all seven
            // current values are copied to apr0..apr6 and apr_hay is set before the lim keys are
            // removed.
            boolean yaCalibrado = !java.util.Arrays.equals(l, POR_DEFECTO);
            if (yaCalibrado) {
                for (int i = 0; i < l.length; i++)
                    e.putInt("apr" + i, l[i]);
                e.putBoolean("apr_hay", true);
            }
            for (int i = 0; i < POR_DEFECTO.length; i++) e.remove("lim" + i);
            e.putBoolean("lim_v3", true).apply();
            // A clone is returned so a caller that edits the array cannot change POR_DEFECTO.
            l = POR_DEFECTO.clone();
        }
        return l;
    }

    static void limite(Context c, int i, int s) {
        // Values written here go back under the lim keys, which limites reads on later calls
        // because both migration flags are already set by then.
        p(c).edit().putInt("lim" + i, s).apply();
    }

    /** Límites aprendidos; null = no hay, usar los de serie. */
    static int[] aprendidos(Context c) {
        // The flag is checked before limites runs, so with no learned limits the migrations are
        // not triggered from here.
        if (!p(c).getBoolean("apr_hay", false)) return null;
        int[] l = limites(c);
        int[] a = new int[l.length];
        // A note with no apr key falls back to the current limit for that note.
        for (int i = 0; i < a.length; i++) a[i] = p(c).getInt("apr" + i, l[i]);
        return a;
    }

    static void aprendidos(Context c, int[] a) {
        SharedPreferences.Editor e = p(c).edit();
        for (int i = 0; i < a.length; i++) e.putInt("apr" + i, a[i]);
        e.putBoolean("apr_hay", true).apply();
    }

    static void borrarAprendidos(Context c) {
        // Only the flag is cleared; the apr values stay stored, and the next write through the
        // other aprendidos overload sets the flag again.
        p(c).edit().putBoolean("apr_hay", false).apply();
    }

    static int cambio(Context c) {
        return p(c).getInt("cambio", 30);
    }

    static void cambio(Context c, int v) {
        p(c).edit().putInt("cambio", v).apply();
    }

    static int larga(Context c) {
        return p(c).getInt("larga", 60);
    }

    /** Aviso de curva LARGA activado; por defecto sí. */
    static boolean largaActiva(Context c) {
        return p(c).getBoolean("larga_on", true);
    }

    static void largaActiva(Context c, boolean v) {
        p(c).edit().putBoolean("larga_on", v).apply();
    }

    /** Grados de giro normal por nota; nunca menos de 5. */
    static int giroNormal(Context c, int i) {
        // GIRO_NORMAL[i] is evaluated on every call, so an index outside 0..6 throws even when a
        // value is stored; the minimum of 5 is applied only by the setter.
        return p(c).getInt("giro_normal" + i, GIRO_NORMAL[i]);
    }

    static void giroNormal(Context c, int i, int g) {
        p(c).edit().putInt("giro_normal" + i, Math.max(5, g)).apply();
    }

    /** Metros de la LARGA por nota; nunca menos de 10. */
    static int largaMetros(Context c, int i) {
        // The minimum of 10 metres is enforced only when writing, as in giroNormal.
        return p(c).getInt("larga_m" + i, LARGA_METROS[i]);
    }

    static void largaMetros(Context c, int i, int m) {
        p(c).edit().putInt("larga_m" + i, Math.max(10, m)).apply();
    }

    static int[] girosNormales(Context c) {
        int[] g = new int[7];
        for (int i = 0; i < 7; i++) g[i] = giroNormal(c, i);
        return g;
    }

    static int[] largasMetros(Context c) {
        int[] m = new int[7];
        for (int i = 0; i < 7; i++) m[i] = largaMetros(c, i);
        return m;
    }

    static void larga(Context c, int v) {
        p(c).edit().putInt("larga", v).apply();
    }

    static boolean invertir(Context c) {
        return p(c).getBoolean("invertir", false);
    }

    static void invertir(Context c, boolean v) {
        p(c).edit().putBoolean("invertir", v).apply();
    }

    static boolean hablar(Context c) {
        return p(c).getBoolean("hablar", true);
    }

    static void hablar(Context c, boolean v) {
        p(c).edit().putBoolean("hablar", v).apply();
    }

    /** Velocidad máxima recordada para esta apertura (por defecto 80). */
    static int velMax(Context c, String apertura) {
        // Each opening string gets its own key, so any text works as a name, and 80 is returned
        // until a value is stored.
        return p(c).getInt("velmax_" + apertura, 80);
    }

    static void velMax(Context c, String apertura, int kmh) {
        p(c).edit().putInt("velmax_" + apertura, kmh).apply();
    }

    /**
     * Lets callers tell a stored 80 from the default 80.
     */
    static boolean tieneVelMax(Context c, String apertura) {
        return p(c).contains("velmax_" + apertura);
    }

    static int pasadasMax(Context c, String apertura) {
        // Defaults to 0 when nothing has been stored for that opening.
        return p(c).getInt("pasmax_" + apertura, 0);
    }

    static void pasadasMax(Context c, String apertura, int n) {
        p(c).edit().putInt("pasmax_" + apertura, n).apply();
    }

    static int velAviso(Context c) {
        return p(c).getInt("velaviso", 10);
    }

    /** Melodía de la alarma (índice en Alarma.NOMBRES): 0 pitido · 1 doble
     *  pitido · 2 sirena · 3 bocina · 4 tres tonos rally · 5 zumbador.
     *  Por defecto 1. */
    static int alarma(Context c) {
        // An out-of-range index still plays, because Alarma.ciclo sends every unknown value to the
        // buzzer case.
        return p(c).getInt("alarma", 1);
    }

    static void alarma(Context c, int v) {
        p(c).edit().putInt("alarma", v).apply();
    }

    /** Selección conservadora; por defecto activada. */
    static boolean conservadora(Context c) {
        return p(c).getBoolean("seleccion_conservadora", true);
    }

    static void conservadora(Context c, boolean v) {
        p(c).edit().putBoolean("seleccion_conservadora", v).apply();
    }

    /** Alias de voz: "palabra oída" = "palabra cantada", guardados como
     *  `OIDO=cantado;...`. */
    static java.util.Map<String, String>
            aliasVoz(Context c) {
        java.util.Map<String, String> m = new java.util.LinkedHashMap<>();
        // An empty or missing string splits to one empty piece, which the length check below
        // skips, giving an empty map.
        String s = p(c).getString("voz_alias", "");
        for (String par : s.split(";")) {
            String[] kv = par.split("=", 2);
            // A limit of 2 keeps any later '=' inside the value, and pieces with no '=' or an
            // empty key are dropped.
            if (kv.length == 2 && !kv[0].isEmpty()) m.put(kv[0], kv[1]);
        }
        return m;
    }

    static void aliasVoz(Context c, String oido, String cantado) {
        java.util.Map<String, String> m = aliasVoz(c);
        // Separators are stripped from both sides so the stored string can always be split again;
        // only the heard word is upper-cased. The LinkedHashMap keeps the original order, and an
        // existing key keeps its place with the new value.
        m.put(oido.replace(";", "").replace("=", "").trim().toUpperCase(),
                cantado.replace(";", "").replace("=", "").trim());
        StringBuilder b = new StringBuilder();
        for (java.util.Map.Entry<String, String> e : m.entrySet()) {
            if (b.length() > 0) b.append(';');
            b.append(e.getKey()).append('=').append(e.getValue());
        }
        p(c).edit().putString("voz_alias", b.toString()).apply();
    }

    /** Borrar los alias enseñados (también se van con Restablecer todo). */
    static void olvidarVoz(Context c) {
        p(c).edit().remove("voz_alias").apply();
    }

    static boolean mudo(Context c) {
        return p(c).getBoolean("voz_muda", false);
    }

    static void mudo(Context c, boolean v) {
        p(c).edit().putBoolean("voz_muda", v).apply();
    }

    /** Melodía del aviso (índice en Alarma.NOMBRES). Por defecto 2. */
    static int alarmaAviso(Context c) {
        return p(c).getInt("alarma_aviso", 2);
    }

    static void alarmaAviso(Context c, int v) {
        p(c).edit().putInt("alarma_aviso", v).apply();
    }

    /** Lista {codigo,escrito,significado} guardada como `A|x|m;B|y|n`;
     *  aplica las migraciones v4, v5 y v3 una vez. */
    static List<String[]> diccionario(Context c) {
        List<String[]> lista = new ArrayList<>();
        // With no stored dictionary, the factory string is the starting point for the migrations.
        String s = p(c).getString("diccionario", DICCIONARIO);
        // v4: quita la entrada FRENAR MUCHO (ahora es mantener FRENAR).
        if (!p(c).getBoolean("dic_v4", false)) {
            StringBuilder q = new StringBuilder();
            for (String par : s.split(";")) {
                // Entries are matched by their code prefix, so FRENAR MUCHO goes whatever its
                // written text is.
                if (par.startsWith("FRENAR MUCHO|")) continue;
                if (q.length() > 0) q.append(';');
                q.append(par);
            }
            s = q.toString();
            p(c).edit().putString("diccionario", s).putBoolean("dic_v4", true).apply();
        }
        // v5: añade las entradas nuevas que falten.
        if (!p(c).getBoolean("dic_v5", false)) {
            String[] nuevas = {"PUENTE|puente",
                "SE ESTRECHA|la carretera se estrecha",
                "FE|con fe (a fondo aunque no se vea)"};
            for (String n : nuevas) {
                // Wrapping in ';' makes the test match whole codes only: FE| is not found inside
                // CAFE|x, because the search needs ";FE|".
                if (!(";" + s + ";").contains(";" + n.split("\\|")[0] + "|"))
                    s = s + ';' + n;
            }
            p(c).edit().putString("diccionario", s).putBoolean("dic_v5", true).apply();
        }
        // v3: SALTO pasa a FRENAR y se añaden las de fábrica que falten.
        if (!p(c).getBoolean("dic_v3", false)) {
            // Only the exact text SALTO|salto is replaced; an edited SALTO entry stays as it is.
            s = s.replace("SALTO|salto",
                    "FRENAR|frenar");
            // Every factory entry whose code is now missing is appended, with the same whole-code
            // test as the v5 step.
            for (String n : DICCIONARIO.split(";")) {
                if (!(";" + s + ";").contains(";" + n.split("\\|")[0] + "|"))
                    s = s + ';' + n;
            }
            p(c).edit().putString("diccionario", s)
                    .putBoolean("dic_v3", true).apply();
        }
        // Sin códigos vacíos ni repetidos.
        Set<String> vistos = new HashSet<>();
        // Codes are trimmed and upper-cased before the duplicate check, so the first occurrence
        // wins. Missing written or meaning fields become empty strings, and entries with an empty
        // code are dropped.
        for (String entrada : s.split(";")) {
            String[] e = entrada.split("\\|", 3);
            String cod = e[0].trim().toUpperCase();
            if (!cod.isEmpty() && vistos.add(cod))
                lista.add(new String[]{cod, e.length > 1 ? e[1].trim() : "",
                        e.length > 2 ? e[2].trim() : ""});
        }
        return lista;
    }

    /** Símbolos de las uniones (editables): CON → y PARA / de fábrica. */
    static String simboloUnion(Context c, String union) {
        // Any union other than CON or PARA defaults to an empty symbol.
        String def = "CON".equals(union) ? "→" : "PARA".equals(union) ? "/" : "";
        return p(c).getString("sim_" + union, def);
    }

    static void simboloUnion(Context c, String union, String sim) {
        p(c).edit().putString("sim_" + union, Simbolo.limpio(sim)).apply();
    }

    static void simboloUnionFabrica(Context c, String union) {
        // Removing the key makes simboloUnion return the factory symbol again.
        p(c).edit().remove("sim_" + union).apply();
    }

    static void diccionario(Context c, List<String[]> lista) {
        StringBuilder sb = new StringBuilder();
        for (String[] e : lista) {
            if (sb.length() > 0) sb.append(';');
            sb.append(Simbolo.limpio(e[0])).append('|').append(Simbolo.limpio(e[1]));
            // A meaning field is written only when it is not empty, so two-field entries stay as
            // CODE|written, the shape that diccionario(Context) reads back.
            String prosa = e.length > 2 ? Simbolo.limpio(e[2]) : "";
            if (!prosa.isEmpty()) sb.append('|').append(prosa);
        }
        p(c).edit().putString("diccionario", sb.toString()).apply();
    }

    static int con(Context c) {
        return p(c).getInt("con2", 20);
    }

    static void con(Context c, int s) {
        p(c).edit().putInt("con2", s).apply();
    }

    static int para(Context c) {
        return p(c).getInt("para2", 40);
    }

    static void para(Context c, int s) {
        p(c).edit().putInt("para2", s).apply();
    }

    /** Tabla apaisada; por defecto activada. */
    static boolean apaisada(Context c) {
        return p(c).getBoolean("apaisada", true);
    }

    static void apaisada(Context c, boolean v) {
        p(c).edit().putBoolean("apaisada", v).apply();
    }

    /** Restablecer TODO: borra cada pref (incluidos los aprendidos) y los
     *  valores por defecto vuelven solos. */
    static void restablecer(Context c) {
        // Clearing also removes every migration flag, so limites and diccionario redo their
        // one-off steps on factory values the next time they are read.
        p(c).edit().clear().apply();
    }
}
