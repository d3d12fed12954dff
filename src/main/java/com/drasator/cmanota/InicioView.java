/*
 * Paints the start screen. It draws a near-black background with a cached radial glow, faint
 * diagonal stripes, an optional logo, a title, and a status pill whose colours and label follow
 * the state set by estado. onDraw stores the pill rectangle, and onTouchEvent reads it, so the
 * pill only responds to touches after a frame has been drawn.
 */
package com.drasator.cmanota;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

/**
 * Pantalla de INICIO / CARGA: logo de Competition Manager centrado sobre un
 * fondo oscuro con brillo radial y rayas muy sutiles, el título del sistema
 * y una pastilla con el estado de la conexión.
 */
final class InicioView extends View {

    /** Estados del enlace con el dispositivo. */
    static final int SIN_CONEXION = 0;
    /**
     * Any value other than BUSCANDO or CONECTADO is painted as no connection.
     */
    static final int BUSCANDO = 1;
    static final int CONECTADO = 2;

    private static final Typeface NEGRITA =
            Typeface.create(Typeface.DEFAULT, Typeface.BOLD);

    /**
     * Null when decoding fails. The title then sits at midY instead of below the logo.
     */
    private final Bitmap logo;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint texto = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pincelLogo =
            new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF destino = new RectF();
    /**
     * The gradient is rebuilt only when the view size differs from brilloW and brilloH, the size
     * it was made for.
     */
    private RadialGradient brillo;
    private int brilloW, brilloH;
    private int estado = SIN_CONEXION;
    private String detalle = "";
    private final RectF pastilla = new RectF();
    private Runnable alTocar;

    InicioView(final Context c) {
        super(c);
        Bitmap l = null;
        try {
            l = BitmapFactory.decodeResource(c.getResources(), R.drawable.logo_cm);
        } catch (final Throwable t) { /* sin logo se pinta el fondo igual */ }
        logo = l;
        texto.setTextAlign(Paint.Align.CENTER);
    }

    /** Fija el estado del enlace + un detalle opcional. */
    void estado(final int s, final String det) {
        estado = s;
        detalle = (det == null) ? "" : det;
        invalidate();
    }

    /** Acción al tocar la pastilla de estado. */
    void alTocar(final Runnable r) { alTocar = r; }

    @Override
    public boolean onTouchEvent(final MotionEvent e) {
        // Every event inside the pill is consumed so that the lift also reaches this view. The
        // action runs only on ACTION_UP, after performClick has notified click listeners and
        // accessibility.
        if (alTocar != null && pastilla.contains(e.getX(), e.getY())) {
            if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                performClick();
                alTocar.run();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        final int W = getWidth(), H = getHeight();
        if (W == 0 || H == 0) return;
        final float d = getResources().getDisplayMetrics().density;
        // Escala común de la pantalla según su lado menor.
        final float esc = Math.max(Math.min(W, H) / 1080f * 2.2f, 0.75f * d);
        canvas.drawColor(0xFF0C0E11); // fondo casi negro

        // Brillo radial en la esquina superior derecha.
        if (brillo == null || brilloW != W || brilloH != H) {
            brillo = new RadialGradient(W * 0.82f, H * 0.04f,
                    Math.max(W, H) * 0.7f,
                    new int[]{0x47F32D21, 0x00F32D21},
                    new float[]{0f, 1f}, Shader.TileMode.CLAMP);
            brilloW = W;
            brilloH = H;
        }
        p.setShader(brillo);
        canvas.drawRect(0, 0, W, H, p);
        p.setShader(null);

        // Rayas diagonales muy sutiles (inclinadas 65°).
        p.setColor(0x09FFFFFF);
        p.setStrokeWidth(2f * d);
        final float sep = 24f * d;
        // Horizontal shift across the full height at a 65° slope, about 1119 px for H 2400. The
        // loop starts that far to the left so the stripes also cover the lower-left corner.
        final float dx = (float) (H / Math.tan(Math.toRadians(65)));
        for (float x = -dx; x < W + dx; x += sep) {
            canvas.drawLine(x, 0, x + dx, H, p);
        }

        // Logo centrado, un poco menos ancho para dejar aire laterales.
        final float anchoLogo = Math.min(W * 0.74f, H * 1.2f);
        final float midY = H * 0.40f;
        float yTexto = midY;
        if (logo != null) {
            final float altoLogo = anchoLogo * logo.getHeight() / logo.getWidth();
            destino.set((W - anchoLogo) / 2f, midY - altoLogo / 2f,
                    (W + anchoLogo) / 2f, midY + altoLogo / 2f);
            canvas.drawBitmap(logo, null, destino, pincelLogo);
            yTexto = midY + altoLogo / 2f;
        }

        // Título del sistema.
        texto.setTypeface(NEGRITA);
        texto.setTextSize(15f * esc);
        texto.setLetterSpacing(0.12f);
        texto.setColor(0xFFEEF1F4);
        final float cx = W / 2f;
        canvas.drawText("COMPETITION MANAGER · ANOTA", cx, yTexto + 30f * esc, texto);

        // Pastilla de estado del enlace.
        final float py = (yTexto + 30f * esc) + 26f * esc;
        final boolean ok = (estado == CONECTADO);
        final boolean busc = (estado == BUSCANDO);
        final String rotulo = ok ? "CONECTADO"
                : busc ? "BUSCANDO DISPOSITIVOS" : "SIN CONEXIÓN";
        texto.setTextSize(13f * esc);
        texto.setLetterSpacing(0.08f);
        final float tw = texto.measureText(rotulo);
        // The width is the label plus 58·esc, which leaves room for the dot at 20·esc and the
        // 14·esc gap before the text.
        final float ph = 34f * esc, pw = tw + 58f * esc;
        final float px = (W - pw) / 2f;
        p.setColor(ok ? 0xFF12301F : busc ? 0xFF33290C : 0xFF341614);
        pastilla.set(px, py, px + pw, py + ph);
        canvas.drawRoundRect(pastilla, ph / 2f, ph / 2f, p);
        if (busc) {
            // Relleno de progreso con la fracción que queda de búsqueda.
            final float queda = Enlace.queda();
            if (queda > 0f) {
                canvas.save();
                // Clipping to a fraction of the width fills the pill from the left. For example,
                // queda 0.5 paints the left half in the darker shade.
                canvas.clipRect(px, py, px + pw * queda, py + ph);
                p.setColor(0xFF4A3A0E);
                canvas.drawRoundRect(pastilla, ph / 2f, ph / 2f, p);
                canvas.restore();
            }
            // Redraws every 200 ms while searching so the fill follows Enlace.queda. Other states
            // schedule no redraw.
            postInvalidateDelayed(200);
        }
        final float dot = px + 20f * esc, dy = py + ph / 2f;
        p.setColor(ok ? 0xFF22C55E : busc ? 0xFFF5C518 : 0xFFF32D21);
        canvas.drawCircle(dot, dy, 5f * esc, p);
        texto.setColor(ok ? 0xFF6EE7A0 : busc ? 0xFFF5D25A : 0xFFFF7A70);
        texto.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(rotulo, dot + 14f * esc, dy + 4.6f * esc, texto);
        // Restores the centre alignment that the title and the detail line rely on.
        texto.setTextAlign(Paint.Align.CENTER);

        // Detalle opcional bajo la pastilla, en una sola línea.
        if (!detalle.isEmpty()) {
            texto.setTypeface(Typeface.DEFAULT);
            texto.setLetterSpacing(0f);
            texto.setTextSize(13f * esc);
            texto.setColor(0xFF9AA3AD);
            // Drawn as a single line without wrapping, so a long detail can run past the screen
            // edges.
            canvas.drawText(detalle, cx, py + ph + 26f * esc, texto);
        }
    }
}
