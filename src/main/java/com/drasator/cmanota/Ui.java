/*
 * Builds the app's dark-themed views in code, with no layout resources. The color constants and dp
 * conversion feed small factories that build on each other: etiqueta uses texto, boton and campo
 * use redondo, and campoClave uses campo. armazon sets an Activity's content to a scrolling column
 * above a fixed footer and returns both, so each screen fills them in, with ponAbajo spacing the
 * footer buttons. Ojo is a self-drawn eye that campoClave lays over the password field to show or
 * hide the text. The class keeps no state, and every call creates new views for the given Context.
 */
package com.drasator.cmanota;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Utilidades compartidas de pintado y estructura: colores, tamaños en
 *  píxeles y vistas con el estilo de la app (texto, etiqueta, botón,
 *  campo, bloque, fila, raya). */
final class Ui {
    private Ui() {}

    /**
     * Packed ARGB with alpha 0xFF, passed straight to setColor or setTextColor. redondo reads a
     * border value of 0 as "no border", and none of these opaque colors equals 0.
     */
    static final int FONDO   = 0xFF0C0E11;  // casi negro
    static final int BLOQUE  = 0xFF14171C;
    static final int CAMPO   = 0xFF1B1F26;
    static final int BORDE   = 0xFF2E343C;
    static final int BOTON   = 0xFF262B33;
    static final int RAYA    = 0xFF22262D;
    static final int ROJO    = 0xFFF32D21;
    static final int ROJO_FONDO = 0xFF2A1A1A;
    static final int ROJO_CLARO = 0xFFFF7A70;
    static final int VERDE      = 0xFF22C55E;
    static final int VERDE_CLARO = 0xFF6EE7A0;
    static final int AMARILLO   = 0xFFF5C518;
    static final int TINTA   = 0xFFEEF1F4;
    static final int SUAVE   = 0xFFC4C9D1;
    static final int TENUE   = 0xFF9AA3AD;

    /**
     * Converts dp to whole pixels using the screen density and rounds to the nearest pixel. At
     * density 2.75, dp(c, 14) is 38.5 and becomes 39 px. Every size in the class goes through
     * here, so layouts scale with the screen.
     */
    static int dp(Context c, float d) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, d, c.getResources().getDisplayMetrics()));
    }

    /** Rectángulo redondeado con color de relleno y, opcional, color de
     *  borde (0 = sin borde). */
    static GradientDrawable redondo(Context c, int color, int radioDp, int borde) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(c, radioDp));
        // The stroke is always 1.5 dp wide, whatever the corner radius.
        if (borde != 0) d.setStroke(dp(c, 1.5f), borde);
        return d;
    }

    static TextView texto(Context c, String t, float sp, int color, boolean negrita) {
        TextView v = new TextView(c);
        v.setText(t);
        v.setTextSize(sp);
        v.setTextColor(color);
        if (negrita) v.setTypeface(Typeface.DEFAULT_BOLD);
        return v;
    }

    /** Etiqueta de sección, en rojo mayúscula y espaciada. */
    static TextView etiqueta(Context c, String t) {
        TextView v = texto(c, t.toUpperCase(), 12, ROJO, true);
        v.setLetterSpacing(0.08f);
        // The top padding (14 dp) is larger than the bottom (6 dp), which separates a section from
        // what comes before it and keeps the label close to its own content.
        v.setPadding(0, dp(c, 14), 0, dp(c, 6));
        return v;
    }

    static Button boton(Context c, String t, boolean primario) {
        Button b = new Button(c);
        b.setAllCaps(false);
        b.setText(t);
        // Primary buttons are red with white 19 sp text. Secondary buttons use BOTON with TINTA at
        // 17 sp. Both have a 14 dp radius and no border.
        b.setTextSize(primario ? 19 : 17);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextColor(primario ? 0xFFFFFFFF : TINTA);
        b.setBackground(redondo(c, primario ? ROJO : BOTON, 14, 0));
        // Sin la sombrita que pone por defecto el sistema.
        b.setStateListAnimator(null);
        // The 56 dp minimum keeps the touch target tall even when the label is short.
        b.setMinHeight(dp(c, 56));
        return b;
    }

    static EditText campo(Context c, String pista, boolean oculto) {
        EditText e = new EditText(c);
        e.setHint(pista);
        e.setTextSize(17);
        e.setTextColor(TINTA);
        e.setHintTextColor(0xFF7C8590);
        e.setBackground(redondo(c, CAMPO, 12, BORDE));
        e.setPadding(dp(c, 14), dp(c, 14), dp(c, 14), dp(c, 14));
        e.setSingleLine(true);
        // Only hidden fields change their input type. The password variation must be combined with
        // TYPE_CLASS_TEXT to take effect.
        if (oculto) e.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return e;
    }

    /** Campo de contraseña con un ojo dentro del propio campo que muestra
     *  u oculta el texto. El campo se devuelve en mandar[0]. */
    static FrameLayout campoClave(Context c, EditText[] mandar) {
        EditText e = campo(c, "Contraseña", true);
        // A password input type switches the field to a monospace face, so DEFAULT is set again to
        // keep the normal font.
        e.setTransformationMethod(PasswordTransformationMethod.getInstance());
        e.setTypeface(Typeface.DEFAULT);
        // Relleno derecho mayor para que el texto no quede bajo el ojo.
        e.setPadding(dp(c, 14), dp(c, 14), dp(c, 54), dp(c, 14));

        FrameLayout fl = new FrameLayout(c);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The field spans the whole frame, and the
        // eye is added afterwards so it sits on top of the field's right end.
        fl.addView(e, new FrameLayout.LayoutParams(-1, -2));
        Ojo ojo = new Ojo(c);
        ojo.setContentDescription("Mostrar la contraseña");
        ojo.setOnClickListener(v -> {
            ojo.abierto = !ojo.abierto;
            // The cursor position is read before the transformation is swapped, because the swap
            // can move it. It is then restored, clamped to the text length. With no selection
            // (-1), nothing is restored.
            int s = e.getSelectionEnd();
            e.setTransformationMethod(ojo.abierto
                    ? HideReturnsTransformationMethod.getInstance()
                    : PasswordTransformationMethod.getInstance());
            // Cambiar el método de transformación puede cambiar la letra.
            e.setTypeface(Typeface.DEFAULT);
            if (s >= 0) e.setSelection(Math.min(s, e.length()));
            ojo.setContentDescription(ojo.abierto
                    ? "Ocultar la contraseña" : "Mostrar la contraseña");
            ojo.invalidate();
        });
        // The eye is 50×48 dp, anchored at the end and centered vertically. The field's 54 dp
        // right padding leaves about 4 dp between the text and the eye.
        fl.addView(ojo, new FrameLayout.LayoutParams(dp(c, 50), dp(c, 48),
                Gravity.CENTER_VERTICAL | Gravity.END));
        // The EditText goes out through the array because the return value is the wrapping frame.
        // mandar needs at least one slot.
        mandar[0] = e;
        return fl;
    }

    /** Dibuja el icono del ojo (abierto o tachado) con Path/Stroke en el
     *  propio lienzo. */
    static final class Ojo extends View {
        /**
         * Toggled only by campoClave's click handler and read in onDraw. Whoever changes it must
         * call invalidate() so the view repaints.
         */
        boolean abierto;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        Ojo(Context c) {
            super(c);
            setClickable(true);  // para que el toque lo reciba este View
        }

        /**
         * All geometry is in dp multiplied by density g and centered in the view, so the almond is
         * 22 dp wide. A quadratic curve reaches only halfway to its control point, so control
         * points at ±2·rh put the outline's top and bottom at ±rh, which is 7 dp from the center.
         */
        @Override protected void onDraw(Canvas cv) {
            float g = getResources().getDisplayMetrics().density;
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            float rw = 11f * g, rh = 7f * g;
            p.setColor(abierto ? TINTA : TENUE);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1.8f * g);
            p.setStrokeCap(Paint.Cap.ROUND);
            // Contorno del ojo: dos arcos quadTo (arriba y abajo de un
            // almendrado del mismo ancho).
            path.reset();
            path.moveTo(cx - rw, cy);
            path.quadTo(cx, cy - rh * 2f, cx + rw, cy);
            path.quadTo(cx, cy + rh * 2f, cx - rw, cy);
            cv.drawPath(path, p);
            // One Paint is shared for the whole icon. Its style is switched to FILL for the pupil
            // and back to STROKE for the slash, so each shape sets the style it needs.
            p.setStyle(Paint.Style.FILL);
            cv.drawCircle(cx, cy, 3.2f * g, p);
            if (!abierto) {  // tacha solo cuando está "cerrado"
                p.setStyle(Paint.Style.STROKE);
                // The slash runs from lower left to upper right. Its ends are inset 2 dp from the
                // corners of the almond and reach 1 dp past its top and bottom.
                cv.drawLine(cx - rw + 2f * g, cy + rh + 1f * g,
                        cx + rw - 2f * g, cy - rh - 1f * g, p);
            }
        }
    }

    /** Una fila de datos: etiqueta a la izquierda y, si hay, valor a la
     *  derecha en negrita con el color dado. */
    static LinearLayout fila(Context c, String izq, String der, int colorDer) {
        LinearLayout f = new LinearLayout(c);
        f.setOrientation(LinearLayout.HORIZONTAL);
        f.setGravity(Gravity.CENTER_VERTICAL);
        f.setPadding(dp(c, 14), dp(c, 13), dp(c, 14), dp(c, 13));
        TextView l = texto(c, izq, 16, TINTA, false);
        // Zero width with weight 1 makes the label take all the space the value leaves, which
        // pushes the value to the right edge. When der is null, the row holds only the label.
        f.addView(l, new LinearLayout.LayoutParams(0, -2, 1));
        if (der != null) f.addView(texto(c, der, 14, colorDer, true));
        return f;
    }

    /** Bloque con esquinas redondeadas que agrupa filas. */
    static LinearLayout bloque(Context c) {
        LinearLayout b = new LinearLayout(c);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setBackground(redondo(c, BLOQUE, 16, 0));
        return b;
    }

    static View raya(Context c) {
        View v = new View(c);
        v.setBackgroundColor(RAYA);
        // Full width and exactly 1 px tall, not 1 dp, so the line stays a hairline at any density.
        v.setLayoutParams(new LinearLayout.LayoutParams(-1, 1));
        return v;
    }

    /** Un hueco vertical fijo de la altura dada en dp. */
    static View hueco(Context c, int alto) {
        View v = new View(c);
        // The 1 px width is only a placeholder; only the height in dp matters.
        v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(c, alto)));
        return v;
    }

    /** Estructura de pantalla: contenido desplazable arriba y fila de
     *  botones fija abajo. Devuelve [contenido principal, fila de botones]
     *  para que cada pantalla añada lo suyo sin repetir toda la estructura. */
    static LinearLayout[] armazon(Activity a) {
        return armazon(a, null);
    }

    /** Igual que el de arriba con un manejador de tirón hacia abajo (ver
       Tirar). null = sin él, como la versión sin parámetro. */
    static LinearLayout[] armazon(Activity a, Runnable alAbajo) {
        LinearLayout raiz = new LinearLayout(a);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setBackgroundColor(FONDO);

        ScrollView sv = new ScrollView(a);
        LinearLayout cont = new LinearLayout(a);
        cont.setOrientation(LinearLayout.VERTICAL);
        cont.setPadding(dp(a, 18), dp(a, 18), dp(a, 18), dp(a, 18));
        sv.addView(cont);
        // Con manejador, se envuelve el ScrollView en Tirar.
        raiz.addView(alAbajo != null
                ? new Tirar(a, sv, alAbajo) : sv,
                new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout pie = new LinearLayout(a);
        pie.setOrientation(LinearLayout.HORIZONTAL);
        pie.setPadding(dp(a, 18), dp(a, 8), dp(a, 18), dp(a, 18));
        // The scroll area has height 0 and weight 1, and the footer wraps its content. The footer
        // keeps its natural height at the bottom and the content takes the rest.
        raiz.addView(pie, new LinearLayout.LayoutParams(-1, -2));

        // Replaces whatever the Activity showed before. The returned array is always [content,
        // footer], in that order.
        a.setContentView(raiz);
        return new LinearLayout[]{ cont, pie };
    }

    /** Añade una vista a la fila del pie, con margen entre botones. */
    static void ponAbajo(LinearLayout pie, View b, float peso) {
        // Width 0 with a weight shares the footer by weight. With weights 1 and 2, the buttons get
        // one third and two thirds of the width left after margins. Only views after the first get
        // the 10 dp left margin, so there is no gap at the start.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, peso);
        if (pie.getChildCount() > 0) lp.leftMargin = dp(pie.getContext(), 10);
        pie.addView(b, lp);
    }

    /** Mensaje sencillo en diálogo nativo. */
    static void aviso(Context c, String titulo, String texto) {
        // The "Vale" button has a null listener, so it only closes the dialog.
        new AlertDialog.Builder(c,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(titulo).setMessage(texto).setPositiveButton("Vale", null).show();
    }
}
