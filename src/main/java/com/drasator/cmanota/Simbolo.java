/*
 * Stores a post's symbol in one string: either plain text, or a hand drawing behind the DIBUJO
 * prefix with strokes split by "/", points by spaces and x,y by commas on a 0-100 square. trazos
 * and codificar convert between that string and lists of [x,y] points, and pintar draws either
 * form into a box. Lienzo, Vista and VistaLinea are views built on these helpers. lineas turns a
 * JSON array of notes into lines of text and drawing pieces, which texto flattens to a string and
 * pintarLinea draws left to right.
 */
package com.drasator.cmanota;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Símbolo de un puesto: texto o dibujo a mano alzada codificado en el mismo campo
 *  (dib:x,y x,y/x,y…, trazos separados por «/», coordenadas 0-100), más su pintado y sus vistas. */
final class Simbolo {
    /**
     * Private constructor: the class only offers static helpers and nested views.
     */
    private Simbolo() {
    }

    static boolean esDibujo(String simbolo) {
        // Only the prefix decides the kind, so any text starting with DIBUJO is treated as a
        // drawing.
        return simbolo != null && simbolo.startsWith(DIBUJO);
    }

    /** El símbolo sin «;» ni «|» y sin espacios en los extremos (vacío si es nulo). */
    static String limpio(String simbolo) {
        return simbolo == null ? "" : simbolo.replace(";", "").replace("|", "").trim();
    }

    /** [[x,y],…] de cada trazo del símbolo (vacío si el símbolo es texto, nulo, o sin dibujo). */
    static List<List<float[]>> trazos(String simbolo) {
        List<List<float[]>> trazos = new ArrayList<>();
        if (!esDibujo(simbolo)) return trazos;
        // Example: "dib:10,21 30,40/5,5" gives two strokes, [[10,21],[30,40]] and [[5,5]].
        for (String tramo : simbolo.substring(DIBUJO.length()).split("/")) {
            List<float[]> puntos = new ArrayList<>();
            // Splits on single spaces; a doubled space creates an empty piece, which the length
            // check below drops.
            for (String par : tramo.trim().split(" ")) {
                String[] xy = par.split(",");
                if (xy.length != 2) continue;
                try {
                    puntos.add(new float[]{Float.parseFloat(xy[0]), Float.parseFloat(xy[1])});
                } catch (NumberFormatException ignorado) {
                    // par basura: se ignora, no tumba el trazo
                }
            }
            // Strokes with no valid point are dropped, so the result never holds an empty stroke.
            if (!puntos.isEmpty()) trazos.add(puntos);
        }
        return trazos;
    }

    /**
     * The inverse of trazos. Each coordinate is rounded to an integer, so [10.4,20.6] becomes
     * "10,21" and the fractions are lost. Empty strokes are skipped, and no strokes at all gives
     * "" rather than a bare prefix.
     */
    static String codificar(List<List<float[]>> trazos) {
        StringBuilder codigo = new StringBuilder();
        for (List<float[]> trazo : trazos) {
            if (trazo.isEmpty()) continue;
            if (codigo.length() > 0) codigo.append('/');
            for (int i = 0; i < trazo.size(); i++) {
                if (i > 0) codigo.append(' ');
                codigo.append(Math.round(trazo.get(i)[0])).append(',').append(Math.round(trazo.get(i)[1]));
            }
        }
        return codigo.length() == 0 ? "" : DIBUJO + codigo;
    }

    // ─────────────── pintado ───────────────

    /** Pinta un símbolo (texto o dibujo) en «caja» con «color». El dibujo usa coordenadas 0-100
     *  escaladas al cuadrado mayor contenido, centrado; grosor proporcional al tamaño, con un
     *  mínimo de 2 px. */
    static void pintar(Canvas canvas, String simbolo, RectF caja, int color) {
        // A null or empty symbol draws nothing.
        if (simbolo == null || simbolo.isEmpty()) return;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        if (esDibujo(simbolo)) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // Example: a 180×90 box gives lado 90 and a 5 px stroke (the larger of 2 and 90/18).
            // The 90 px square starts 45 px left of and above the centre, so point (50,50) lands
            // on the box centre.
            float lado = Math.min(caja.width(), caja.height());
            paint.setStrokeWidth(Math.max(2f, lado / 18f));
            float x0 = caja.centerX() - lado / 2f, y0 = caja.centerY() - lado / 2f;
            for (List<float[]> trazo : trazos(simbolo)) {
                Path path = new Path();
                for (int i = 0; i < trazo.size(); i++) {
                    float x = x0 + trazo.get(i)[0] / 100f * lado;
                    float y = y0 + trazo.get(i)[1] / 100f * lado;
                    if (i == 0) path.moveTo(x, y);
                    else path.lineTo(x, y);
                }
                // trazo de un solo punto: se pinta como punto
                if (trazo.size() == 1) {
                    // A Path holding only moveTo draws nothing, hence drawPoint; with the round
                    // cap the point shows as a dot the width of the stroke.
                    canvas.drawPoint(x0 + trazo.get(0)[0] / 100f * lado,
                            y0 + trazo.get(0)[1] / 100f * lado, paint);
                } else {
                    canvas.drawPath(path, paint);
                }
            }
        } else {
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setFakeBoldText(true);
            // Text starts at 62% of the box height. If it is wider than 95% of the box width, the
            // size is scaled by that ratio: a box 100 wide with text measuring 190 multiplies the
            // size by 95/190.
            paint.setTextSize(caja.height() * 0.62f);
            float ancho = paint.measureText(simbolo);
            if (ancho > caja.width() * 0.95f) {
                paint.setTextSize(paint.getTextSize() * caja.width() * 0.95f / ancho);
            }
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Subtracting half of ascent+descent (ascent is negative) centres the glyphs
            // vertically in the box.
            canvas.drawText(simbolo, caja.centerX(), caja.centerY() - (fm.ascent + fm.descent) / 2f, paint);
        }
    }

    // ─────────────── editor ───────────────

    /** Lienzo cuadrado donde se traza a dedo el símbolo de un puesto. */
    static final class Lienzo extends View {
        /**
         * Mutable strokes in 0-100 units, edited by touch and encoded on demand by codigo.
         */
        private final List<List<float[]>> trazos;
        Runnable alCambiar; // se llama tras cada trazo o al borrar

        Lienzo(Context context, String simboloInicial) {
            super(context);
            // trazos() builds a new list, so edits here never change the caller's string.
            trazos = trazos(simboloInicial); // copia propia
            setBackground(Ui.redondo(context, 0xFF0C0E11, 12, 0xFF22262D));
        }

        boolean vacio() {
            return trazos.isEmpty();
        }

        String codigo() {
            return codificar(trazos);
        }

        void borrar() {
            trazos.clear();
            invalidate();
            if (alCambiar != null) alCambiar.run();
        }

        @Override
        protected void onMeasure(int anchoSpec, int altoSpec) {
            int lado = MeasureSpec.getSize(anchoSpec);
            // The height is forced equal to the width the parent offers, so the touch mapping
            // below uses one scale on both axes.
            setMeasuredDimension(lado, lado); // cuadrado
        }

        @Override
        public boolean onTouchEvent(android.view.MotionEvent evento) {
            float lado = Math.min(getWidth(), getHeight());
            if (lado <= 0) return false;
            // Example: on a 300 px canvas a touch at x=150 maps to 50; touches past the edge clamp
            // to 0 or 100.
            float x = Math.max(0, Math.min(100, evento.getX() / lado * 100));
            float y = Math.max(0, Math.min(100, evento.getY() / lado * 100));
            switch (evento.getActionMasked()) {
                case android.view.MotionEvent.ACTION_DOWN:
                    // que el padre no intercepte el gesto mientras se dibuja
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // Each down event starts a new stroke holding its first point, which is why
                    // MOVE can always read a last point.
                    List<float[]> trazo = new ArrayList<>();
                    trazo.add(new float[]{x, y});
                    trazos.add(trazo);
                    break;
                case android.view.MotionEvent.ACTION_MOVE:
                    if (trazos.isEmpty()) return true;
                    List<float[]> actual = trazos.get(trazos.size() - 1);
                    float[] ultimo = actual.get(actual.size() - 1);
                    // Ignores moves less than 1.5 units from the last kept point, to avoid
                    // near-duplicate points.
                    if (Math.hypot(x - ultimo[0], y - ultimo[1]) >= 1.5) // descartar puntadas casi iguales
                        actual.add(new float[]{x, y});
                    break;
                case android.view.MotionEvent.ACTION_UP:
                    // The listener fires when a stroke ends, not on every move.
                    if (alCambiar != null) alCambiar.run();
                    break;
                default:
                    break;
            }
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Drawing goes through codigo and pintar, so the screen shows the rounded integer
            // coordinates that will be saved.
            pintar(canvas, codigo(), new RectF(0, 0, getWidth(), getHeight()), 0xFFEEF1F4);
        }
    }

    // ─────────────── vistas de los puestos ───────────────

    /** Una línea de notas pintada como piezas de texto y dibujos, de alto fijo. */
    static final class VistaLinea extends View {
        private final List<String> linea;

        VistaLinea(Context context, List<String> linea) {
            super(context);
            this.linea = linea;
        }

        @Override
        protected void onMeasure(int anchoSpec, int altoSpec) {
            int ancho = MeasureSpec.getSize(anchoSpec);
            int alto = Ui.dp(getContext(), 36f);
            // The height is fixed at Ui.dp(36) whatever the content; the width is whatever the
            // parent offers.
            setMeasuredDimension(ancho, alto);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Pieces start 4 dp from the left and take the full view height as their size.
            pintarLinea(canvas, linea, Ui.dp(getContext(), 4f), 0, getHeight(), 0xFFEEF1F4);
        }
    }

    /** Símbolo de un puesto: texto o dibujo, ocupando toda la vista. */
    static final class Vista extends View {
        private String simbolo;

        Vista(Context context, String simboloInicial) {
            super(context);
            this.simbolo = simboloInicial;
        }

        void poner(String nuevoSimbolo) {
            // invalidate() is needed so the new symbol is drawn; assigning the field alone does
            // not repaint.
            simbolo = nuevoSimbolo;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            pintar(canvas, simbolo, new RectF(0, 0, getWidth(), getHeight()), 0xFFEEF1F4);
        }
    }

    /**
     * The prefix that marks a symbol string as a drawing, shared by esDibujo, trazos and
     * codificar.
     */
    static final String DIBUJO = "dib:";

    // ─────────────── líneas de notas ───────────────

    /** Las notas agrupadas en líneas de piezas (texto o dibujo): una nota enlazada con CON o PARA
     *  sigue en la línea de la anterior. Los mods se cambian por su símbolo del diccionario si lo
     *  tiene, y la distancia «despues» (desde 10) cierra la línea. */
    static List<List<String>> lineas(Context context, JSONArray notas) {
        // Dictionary entries with a non-empty third element map their first element to that
        // symbol; a later duplicate key overwrites an earlier one.
        Map<String, String> simbolos = new HashMap<>();
        for (String[] entrada : Ajustes.diccionario(context)) {
            if (!entrada[2].isEmpty()) simbolos.put(entrada[0], entrada[2]);
        }
        List<List<String>> lineas = new ArrayList<>();
        List<String> actual = null;
        String distancia = "";
        for (int i = 0; notas != null && i < notas.length(); i++) {
            JSONObject nota = notas.optJSONObject(i);
            if (nota == null) continue;
            String enlace = nota.optString("enlace");
            // A CON or PARA link continues the current line after its union piece. The first note
            // always opens a line, because actual is still null, even if it carries a link.
            if (actual != null && ("CON".equals(enlace) || "PARA".equals(enlace))) {
                actual.add(Ajustes.simboloUnion(context, enlace));
            } else {
                if (actual != null) {
                    // Before a new line opens, the pending distance is appended to the line being
                    // closed.
                    if (!distancia.isEmpty()) actual.add(" " + distancia);
                    lineas.add(actual);
                }
                actual = new ArrayList<>();
            }
            String grado = nota.optString("grado");
            String lado = nota.optString("lado");
            String letraLado = "IZQ".equals(lado) ? "I" : "DER".equals(lado) ? "D" : "";
            StringBuilder curva = new StringBuilder();
            // Example: grado "3" with lado "DER" gives "D3", and mod LARGA then makes it "D3L";
            // grado "HORQ" with lado "IZQ" gives "HI".
            if (!grado.isEmpty()) curva.append("HORQ".equals(grado) ? "H" + letraLado : letraLado + grado);
            JSONArray mods = nota.optJSONArray("mods");
            List<String> extras = new ArrayList<>();
            for (int j = 0; mods != null && j < mods.length(); j++) {
                String mod = mods.optString(j);
                if ("LARGA".equals(mod)) curva.append("L");
                else if ("MUY LARGA".equals(mod)) curva.append("LL");
                else extras.add(simbolos.containsKey(mod) ? simbolos.get(mod) : mod);
            }
            if (curva.length() > 0) actual.add(curva.toString());
            for (String extra : extras) {
                actual.add(" ");
                actual.add(extra);
            }
            if (!nota.optString("extra").isEmpty()) actual.add(" " + nota.optString("extra").toUpperCase());
            // Overwritten by every note, so a linked line ends with the distance of its last note;
            // values under 10, or a missing field (optInt gives 0), add nothing.
            distancia = nota.optInt("despues") >= 10 ? String.valueOf(nota.optInt("despues")) : "";
        }
        // Closes the last open line, which has no following note to do it.
        if (actual != null) {
            if (!distancia.isEmpty()) actual.add(" " + distancia);
            lineas.add(actual);
        }
        return lineas;
    }

    /** La línea como texto plano: cada dibujo se muestra como ▣. */
    static String texto(List<String> linea) {
        StringBuilder texto = new StringBuilder();
        for (String pieza : linea) {
            texto.append(esDibujo(pieza) ? "\u25a3" : pieza);
        }
        // Collapses the runs of spaces left by the " " pieces and trims, e.g. ["D3L"," ","x","
        // 50"] becomes "D3L x 50".
        return texto.toString().replaceAll(" +", " ").trim();
    }

    /** Pinta una línea de piezas desde (x, y): el texto en negrita y cada dibujo en un cuadrado
     *  de lado «alto». */
    static void pintarLinea(Canvas canvas, List<String> linea,
                            float x, float y, float alto, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setFakeBoldText(true);
        paint.setTextSize(alto * 0.80f);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Same vertical centring as pintar, with the baseline placed so the text sits in the
        // middle of the band from y to y+alto.
        float base = y + alto / 2f - (fm.ascent + fm.descent) / 2f;
        for (String pieza : linea) {
            if (esDibujo(pieza)) {
                pintar(canvas, pieza, new RectF(x, y, x + alto, y + alto), color);
                // Each drawing advances x by a square of side alto, and text advances by its
                // measured width, so pieces touch except where they carry their own spaces.
                x += alto;
            } else {
                canvas.drawText(pieza, x, base, paint);
                x += paint.measureText(pieza);
            }
        }
    }
}
