/*
 * Builds each activity's shared chrome in code and draws the icons it uses. montar turns the five
 * fixed tabs into parallel arrays of names, icon types, colours and click handlers, then hands
 * them to armar. armar lays out the logo or header, content area, divider and navigation bar for
 * the current orientation, installs the tree with setContentView, and returns the empty content
 * column for the caller to fill. Ico is the Drawable behind every bar icon: it strokes one shape,
 * chosen by the shared int constants, on a 24-unit grid scaled to its side length. Tab ids double
 * as icon types, so every constant must stay unique across both groups.
 */
package com.drasator.cmanota;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Marco compartido por las pantallas: logo en la cabecera, barra inferior con
 * iconos vectoriales (lineales, sin emoji) y la misma paleta oscura. En
 * horizontal la barra de navegación pasa al LATERAL izquierdo. Los iconos se
 * dibujan sobre una rejilla de 24 unidades y se escalan al tamaño pedido.
 */
final class Marco {
    /**
     * Tab identifiers, also passed straight to Ico as shape types; montar hands them to AlCambiar
     * or sends them as the pestana extra.
     */
    static final int INICIO = 0, TRAMOS = 1, CONEXION = 2, CONFIG = 3, MEDIDOR = 4;
    // Iconos vectoriales propios (la barra de abajo usa los MISMOS dibujos):
    static final int ATRAS = 10, GRABAR = 11, PROBAR = 12, CUADERNO = 13,
            COMPARTIR = 14, GPX = 15;

    /** Aviso de cambio de pestaña. */
    interface AlCambiar {
        /**
         * Receives the id of the tapped tab; montar never calls it for MEDIDOR, which always opens
         * its own activity.
         */
        void pestana(int p);
    }

    /**
     * Not instantiable; everything here is static.
     */
    private Marco() {
    }

    /**
     * activa is compared with each tab id to pick the highlighted colour, so a value that matches
     * no tab leaves all five in the inactive colour.
     */
    static LinearLayout montar(Activity a, int activa, AlCambiar cambio) {
        String[] nombres = {"Inicio", "Medidor", "Tramos", "Conexión", "Ajustes"};
        int[] destinos = {INICIO, MEDIDOR, TRAMOS, CONEXION, CONFIG};
        int[] iconos = new int[5];
        int[] colores = new int[5];
        View.OnClickListener[] clicks = new View.OnClickListener[5];
        // Display order differs from the numeric order of the ids, so destinos maps each bar
        // position to its tab id.
        for (int i = 0; i < 5; i++) {
            // dest is a fresh local per iteration, so each lambda captures its own tab id rather
            // than the loop index.
            int dest = destinos[i];
            iconos[i] = dest;
            colores[i] = dest == activa ? 0xFFF32D21 : 0xFF9AA3AD;
            // Medidor ignores cambio and activa: tapping it always starts GrabarActivity, even
            // while it is the highlighted tab.
            if (dest == MEDIDOR) {
                // El medidor vive en su propia Activity.
                clicks[i] = v -> a.startActivity(new Intent(a, GrabarActivity.class)
                        .putExtra("medidor", true));
            } else {
                clicks[i] = v -> {
                    // With a listener, the host switches tabs itself; without one, the tab is
                    // requested from MainActivity through the pestana extra.
                    if (cambio != null)
                        cambio.pestana(dest);
                    else {
                        // CLEAR_TOP together with SINGLE_TOP reuses a MainActivity already in the
                        // task, clearing what sits above it and delivering the intent to it,
                        // instead of stacking a new copy.
                        a.startActivity(new Intent(a, MainActivity.class)
                                .putExtra("pestana", dest)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                        // The current activity is closed so Back does not return to it.
                        a.finish();
                    }
                };
            }
        }
        return armar(a, nombres, iconos, colores, clicks);
    }

    /**
     * Chasis común para cualquier sección con barra de navegación (la misma
     * barra inferior/lateral que las pestañas).
     */
    static LinearLayout armar(Activity a, String[] nombres, int[] iconos,
                              int[] colores, View.OnClickListener[] clicks) {
        // With no header, portrait shows a centred logo and landscape has no header strip.
        return armar(a, nombres, iconos, colores, clicks, null);
    }

    /**
     * nombres sets the tab count; iconos, colores and clicks are read at the same indices and must
     * be at least as long. The call replaces the activity's whole content view, so orientation
     * changes take effect only when it is called again.
     */
    static LinearLayout armar(Activity a, String[] nombres, int[] iconos,
                              int[] colores, View.OnClickListener[] clicks,
                              View cabecera) {
        // Orientation is read once here; the built layout does not adapt if it changes later.
        boolean horizontal = a.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        LinearLayout raiz = new LinearLayout(a);
        // Root and bar orientations are opposite: in landscape the root is a row with the bar as a
        // vertical rail, in portrait a column with a horizontal bar at the bottom.
        raiz.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        raiz.setBackgroundColor(0xFF0C0E11);

        // A single logo view goes into exactly one parent below (the rail in landscape, the top
        // frame in portrait), since a view can have only one parent.
        ImageView logo = new ImageView(a);
        logo.setImageResource(R.drawable.logo_cm);
        logo.setAdjustViewBounds(true);

        LinearLayout barra = new LinearLayout(a);
        barra.setBackgroundColor(0xFF14171C);
        barra.setOrientation(horizontal ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        // One-pixel divider between bar and content; the LayoutParams chosen later make it
        // vertical or horizontal.
        View linea = new View(a);
        linea.setBackgroundColor(0xFF22262D);
        if (horizontal) barra.setGravity(Gravity.CENTER_HORIZONTAL);
        if (horizontal) {
            // Logo reducido arriba del carril lateral.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    Ui.dp(a, 54), LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = Ui.dp(a, 10);
            lp.bottomMargin = Ui.dp(a, 6);
            barra.addView(logo, lp);
        }
        for (int i = 0; i < nombres.length; i++) {
            LinearLayout col = new LinearLayout(a);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setGravity(Gravity.CENTER_HORIZONTAL);
            // Top padding only in portrait, where the cell fills the bar's 70dp height; landscape
            // cells are centred by gravity instead.
            col.setPadding(0, horizontal ? 0 : Ui.dp(a, 11), 0, 0);
            ImageView icono = new ImageView(a);
            // Ico gets the same side as the ImageView, so its intrinsic size matches the view and
            // the 24-unit grid scales evenly.
            icono.setImageDrawable(new Ico(iconos[i], colores[i],
                    Ui.dp(a, horizontal ? 24 : 26)));
            col.addView(icono, new LinearLayout.LayoutParams(
                    Ui.dp(a, horizontal ? 24 : 26),
                    Ui.dp(a, horizontal ? 24 : 26)));
            TextView et = Ui.texto(a, nombres[i],
                    horizontal ? 11 : 12, colores[i], true);
            et.setSingleLine(true);
            et.setGravity(Gravity.CENTER);
            // Separación entre icono y etiqueta (menor en horizontal).
            et.setPadding(0, Ui.dp(a, horizontal ? 2 : 4), 0, 0);
            // -1 is MATCH_PARENT: the label spans the cell width, so centred gravity centres the
            // text under the icon.
            col.addView(et, new LinearLayout.LayoutParams(-1, LinearLayout.LayoutParams.WRAP_CONTENT));
            // The whole icon-and-label cell is the click target, and its description gives
            // accessibility services the tab name.
            col.setContentDescription(nombres[i]);
            col.setOnClickListener(clicks[i]);
            // Cada pestaña ocupa una celda IGUAL a sus hermanas (weight) y
            // centra icono+etiqueta en su recuadro.
            if (horizontal)
                col.setGravity(Gravity.CENTER);
            // The weighted dimension is 0 so space is split evenly: with five tabs in portrait
            // each gets a fifth of the width; in landscape each gets a fifth of the rail height
            // left after the logo.
            LinearLayout.LayoutParams lpCol = horizontal
                    ? new LinearLayout.LayoutParams(-1, 0, 1f)
                    : new LinearLayout.LayoutParams(0, -1, 1f);
            barra.addView(col, lpCol);
        }

        // Handed back empty; its weight of 1 makes it take all space not used by header, divider
        // and bar.
        LinearLayout contenido = new LinearLayout(a);
        contenido.setOrientation(LinearLayout.VERTICAL);

        if (horizontal) {
            // IZQUIERDA: carril fijo de pestañas; a la DERECHA, la cabecera
            // opcional encima del contenido.
            raiz.addView(barra, new LinearLayout.LayoutParams(
                    Ui.dp(a, 72), -1));
            // Divider 1px wide and full height, between the rail and the right-hand column.
            raiz.addView(linea, new LinearLayout.LayoutParams(1, -1));
            LinearLayout columna = new LinearLayout(a);
            columna.setOrientation(LinearLayout.VERTICAL);
            if (cabecera != null) {
                // Tira superior con la cabecera pegada al borde derecho.
                LinearLayout tira = new LinearLayout(a);
                tira.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                tira.setPadding(Ui.dp(a, 14), Ui.dp(a, 4),
                        Ui.dp(a, 14), 0);
                tira.addView(cabecera);
                // Fixed 50dp strip, so any header keeps the content at the same starting height.
                columna.addView(tira, new LinearLayout.LayoutParams(
                        -1, Ui.dp(a, 50)));
            }
            columna.addView(contenido, new LinearLayout.LayoutParams(-1, 0, 1f));
            raiz.addView(columna, new LinearLayout.LayoutParams(0, -1, 1f));
        } else {
            // ARRIBA: sin cabecera, el logo va centrado; con cabecera, el logo
            // va a la izquierda y la cabecera a la derecha (58dp de alto).
            int altoTop = cabecera == null ? 68 : 58;
            // A frame lets logo and header be placed by gravity in the same box; the top is 68dp
            // without a header and 58dp with one.
            FrameLayout top = new FrameLayout(a);
            if (cabecera == null) {
                top.addView(logo, new FrameLayout.LayoutParams(
                        Ui.dp(a, 110),
                        LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            } else {
                // Logo de 92dp pegado a la izquierda; la cabecera, pegada a la
                // derecha.
                FrameLayout.LayoutParams lpLogo = new FrameLayout.LayoutParams(
                        Ui.dp(a, 92),
                        LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL);
                lpLogo.leftMargin = Ui.dp(a, 14);
                top.addView(logo, lpLogo);
                // Its leftMargin of 118dp is the logo's 14dp margin plus its 92dp width plus a
                // 12dp gap, so a wide header is measured within the remaining width rather than
                // over the logo.
                FrameLayout.LayoutParams lpHoja = new FrameLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL);
                // Holgura a la izquierda para no tocar el logo.
                lpHoja.leftMargin = Ui.dp(a, 118);
                lpHoja.rightMargin = Ui.dp(a, 14);
                top.addView(cabecera, lpHoja);
            }
            // addView order fixes the vertical order: top, weighted content, divider, then the
            // 70dp bar.
            raiz.addView(top, new LinearLayout.LayoutParams(-1, Ui.dp(a, altoTop)));
            raiz.addView(contenido, new LinearLayout.LayoutParams(-1, 0, 1f));
            raiz.addView(linea, new LinearLayout.LayoutParams(-1, 1));
            raiz.addView(barra, new LinearLayout.LayoutParams(-1, Ui.dp(a, 70)));
        }
        // Done here so callers receive contenido already attached to the activity.
        a.setContentView(raiz);
        return contenido;
    }

    /** Icono vectorial inequívoco: se dibuja, no depende del emoji del sistema. */
    static final class Ico extends Drawable {
        /**
         * Shape selector; values outside the known constants fall through to the gear.
         */
        private final int tipo;
        /**
         * Side length from the caller, used both as the intrinsic size and for the scale factor.
         */
        private final int lado;
        /**
         * Shared stroke paint; setAlpha and setColorFilter change it for every later draw.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Ico(int tipo, int color, int lado) {
            this.tipo = tipo;
            this.lado = lado;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            // The width is in grid units and scales with the canvas: at side 26 the factor is
            // about 1.083, so 1.8 becomes about 1.95.
            paint.setStrokeWidth(1.8f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        public int getIntrinsicWidth() {
            // Square drawable: width and height are both lado.
            return lado;
        }

        @Override
        public int getIntrinsicHeight() {
            return lado;
        }

        @Override
        public void draw(Canvas c) {
            // save and restore keep the translate and scale from leaking into the caller's canvas.
            c.save();
            // The origin moves to the bounds' corner, but scaling uses lado rather than the bounds
            // size, so bounds larger than lado leave the icon at the top left.
            c.translate(getBounds().left, getBounds().top);
            c.scale(lado / 24f, lado / 24f);
            Path p = new Path();
            switch (tipo) {
                case INICIO:
                    p.moveTo(3, 11);
                    p.lineTo(12, 3.5f);
                    p.lineTo(21, 11);
                    c.drawPath(p, paint);
                    Path casa = new Path();
                    casa.moveTo(5.5f, 9.5f);
                    casa.lineTo(5.5f, 20);
                    casa.lineTo(18.5f, 20);
                    casa.lineTo(18.5f, 9.5f);
                    c.drawPath(casa, paint);
                    c.drawRect(10, 14, 14, 20, paint);
                    break;
                case TRAMOS: // curva quebrada de registros.
                    p.moveTo(4, 19);
                    p.cubicTo(8, 18, 7, 13, 11, 12);
                    p.cubicTo(15, 11, 17, 14, 20, 9);
                    c.drawPath(p, paint);
                    c.drawCircle(4, 19, 1.6f, paint);
                    c.drawCircle(20, 9, 1.6f, paint);
                    break;
                case CONEXION: // ondas de señal.
                    // Both arcs are concentric around (12,14). Start 220° with sweep 100° covers
                    // 220–320° clockwise from three o'clock, an upward fan centred on 270°, with
                    // the dot at (12,18) below it.
                    c.drawArc(new RectF(2, 4, 22, 24), 220, 100, false, paint);
                    c.drawArc(new RectF(6, 8, 18, 20), 220, 100, false, paint);
                    c.drawCircle(12, 18, 1.5f, paint);
                    break;
                case MEDIDOR: // arco de goniómetro con aguja.
                    // Upper half circle of radius 9 around (12,14); the ticks sit on that rim and
                    // the needle runs from the centre toward the upper right.
                    c.drawArc(new RectF(3, 5, 21, 23), 180, 180, false, paint);
                    c.drawLine(4.5f, 14, 6.5f, 14, paint);
                    c.drawLine(12, 6.5f, 12, 8.5f, paint);
                    c.drawLine(17.5f, 14, 19.5f, 14, paint);
                    c.drawLine(6.8f, 8.8f, 8.2f, 10.2f, paint);
                    c.drawLine(17.2f, 8.8f, 15.8f, 10.2f, paint);
                    c.drawLine(12, 14, 16, 9.5f, paint);
                    c.drawCircle(12, 14, 1.4f, paint);
                    break;
                case ATRAS: // flecha izquierda.
                    c.drawLine(4, 12, 20, 12, paint);
                    p.moveTo(10, 6);
                    p.lineTo(4, 12);
                    p.lineTo(10, 18);
                    c.drawPath(p, paint);
                    break;
                case GRABAR: // círculo con punto relleno.
                    c.drawCircle(12, 12, 8.5f, paint);
                    // The copy keeps paint's colour, alpha and filter but fills, so only the inner
                    // dot is solid.
                    Paint relleno = new Paint(paint);
                    relleno.setStyle(Paint.Style.FILL);
                    c.drawCircle(12, 12, 4.2f, relleno);
                    break;
                case PROBAR: // play.
                    p.moveTo(7, 4.5f);
                    p.lineTo(19.5f, 12);
                    p.lineTo(7, 19.5f);
                    p.close();
                    c.drawPath(p, paint);
                    break;
                case CUADERNO: // libreta con líneas.
                    c.drawRoundRect(new RectF(5, 3, 19, 21), 2, 2, paint);
                    c.drawLine(9, 8, 16, 8, paint);
                    c.drawLine(9, 12, 16, 12, paint);
                    c.drawLine(9, 16, 13, 16, paint);
                    c.drawLine(3, 7, 6, 7, paint);
                    c.drawLine(3, 12, 6, 12, paint);
                    c.drawLine(3, 17, 6, 17, paint);
                    break;
                case COMPARTIR: // compartir: tres nodos conectados.
                    c.drawCircle(18, 5.5f, 2.6f, paint);
                    c.drawCircle(6, 12, 2.6f, paint);
                    c.drawCircle(18, 18.5f, 2.6f, paint);
                    c.drawLine(8.3f, 10.8f, 15.7f, 6.8f, paint);
                    c.drawLine(8.3f, 13.2f, 15.7f, 17.2f, paint);
                    break;
                case GPX: // descarga: flecha a bandeja.
                    c.drawLine(12, 3.5f, 12, 15, paint);
                    p.moveTo(7.5f, 10.5f);
                    p.lineTo(12, 15);
                    p.lineTo(16.5f, 10.5f);
                    c.drawPath(p, paint);
                    Path bandeja = new Path();
                    bandeja.moveTo(4, 15.5f);
                    bandeja.lineTo(4, 20);
                    bandeja.lineTo(20, 20);
                    bandeja.lineTo(20, 15.5f);
                    c.drawPath(bandeja, paint);
                    break;
                case CONFIG: // engranaje.
                // default makes any unknown tipo draw the gear instead of leaving the icon blank.
                default:
                    // Closed outline alternating between outer tooth corners and inner notches;
                    // the circle drawn afterwards at (12,12) forms the hub.
                    p.moveTo(12, 2.8f);
                    p.lineTo(13.6f, 5.1f);
                    p.lineTo(16.3f, 4.5f);
                    p.lineTo(16.9f, 7.2f);
                    p.lineTo(19.2f, 8.8f);
                    p.lineTo(18.0f, 11.3f);
                    p.lineTo(19.2f, 13.8f);
                    p.lineTo(16.9f, 15.4f);
                    p.lineTo(16.3f, 18.1f);
                    p.lineTo(13.6f, 17.5f);
                    p.lineTo(12, 19.8f);
                    p.lineTo(10.4f, 17.5f);
                    p.lineTo(7.7f, 18.1f);
                    p.lineTo(7.1f, 15.4f);
                    p.lineTo(4.8f, 13.8f);
                    p.lineTo(6.0f, 11.3f);
                    p.lineTo(4.8f, 8.8f);
                    p.lineTo(7.1f, 7.2f);
                    p.lineTo(7.7f, 4.5f);
                    p.lineTo(10.4f, 5.1f);
                    p.close();
                    c.drawPath(p, paint);
                    c.drawCircle(12, 12, 3.2f, paint);
                    break;
            }
            c.restore();
        }

        @Override
        public void setAlpha(int a) {
            paint.setAlpha(a);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }

        @Override
        public int getOpacity() {
            // TRANSLUCENT because only the strokes cover pixels and the rest of the bounds stays
            // transparent.
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }
}
