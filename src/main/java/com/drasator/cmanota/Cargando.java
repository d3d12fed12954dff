/*
 * Full-screen loading overlay that works out its arc angles and logo pulse from the milliseconds
 * since construction and then schedules the next frame, so nothing blocks the main thread. poner
 * adds it over the activity content with a fade-in and returns the instance that quitar later
 * fades out and detaches. alTirar is a separate helper that installs a pull-to-refresh touch
 * listener on a scrolling view.
 */
package com.drasator.cmanota;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** Overlay de carga: el logo dentro de un anillo con dos arcos que giran en
 *  sentidos opuestos. Todo se pinta en código y se anima con el tiempo de
 *  pintado, sin pausar el hilo principal. Cubre todo el contenido. */
final class Cargando extends View {
    private final Paint paintArco = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintTexto = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintLogo = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF rect = new RectF();
    private final long inicio = System.currentTimeMillis();
    private final String texto;
    private Bitmap logo;

    Cargando(Context c, String texto) {
        super(c);
        this.texto = texto;
        // If decoding fails, logo stays null and onDraw skips the logo.
        try { logo = BitmapFactory.decodeResource(c.getResources(), R.drawable.logo_cm); }
        catch (Throwable ignorado) {}
        setClickable(true);   // se traga los toques: nada se pulsa a medio abrir
        paintTexto.setTextAlign(Paint.Align.CENTER);
        paintTexto.setTypeface(Typeface.DEFAULT_BOLD);
    }

    @Override protected void onDraw(Canvas cv) {
        float d = getResources().getDisplayMetrics().density;
        float w = getWidth(), h = getHeight();
        float cx = w / 2f, cy = h / 2f - 20 * d;
        long t = System.currentTimeMillis() - inicio;
        // Velo casi opaco sobre el contenido
        cv.drawColor(0xED0C0E11);
        float r = 66 * d;
        // Anillo base tenue
        paintArco.setStyle(Paint.Style.STROKE);
        paintArco.setStrokeCap(Paint.Cap.ROUND);
        paintArco.setStrokeWidth(4 * d);
        paintArco.setColor(0x14FFFFFF);
        cv.drawCircle(cx, cy, r - 2 * d, paintArco);
        rect.set(cx - r + 2 * d, cy - r + 2 * d, cx + r - 2 * d, cy + r - 2 * d);
        // Media vuelta de arco que gira una vuelta cada 900 ms
        paintArco.setColor(0xFFF32D21);
        // Canvas angles run clockwise from three o'clock, so the half arc starts at the top at t =
        // 0 and at the bottom at t = 450.
        cv.drawArc(rect, (t % 900) / 900f * 360 - 90, 180, false, paintArco);
        // Arco interior, más fino y corto, girando en sentido contrario
        float r2 = r - 12 * d;
        rect.set(cx - r2, cy - r2, cx + r2, cy + r2);
        paintArco.setStrokeWidth(2 * d);
        paintArco.setColor(0x80F32D21);
        // The start angle shrinks over time, so this arc turns counterclockwise; t = 400 gives -90
        // + 90 = 0.
        cv.drawArc(rect, -(t % 1600) / 1600f * 360 + 90, 90, false, paintArco);
        // El logo "respira": tamaño y opacidad oscilan con un ciclo de 1800 ms
        if (logo != null) {
            // per goes from 0 to 1 and back each cycle: it is 0 at t = 0 and 1 at t = 900.
            float per = (float) (0.5 - Math.cos((t % 1800) / 1800.0 * 2 * Math.PI) * 0.5);
            // At per = 1 the logo is 4% smaller and its alpha drops to 255 * 0.6 = 153.
            float lado = 80 * d * (1f - per * 0.04f);
            float ratio = lado / logo.getWidth();
            // The height scales by the same ratio, which keeps the bitmap's aspect ratio.
            float ah = logo.getHeight() * ratio;
            paintLogo.setAlpha((int) (255 * (1f - per * 0.4f)));
            rect.set(cx - lado / 2, cy - ah / 2, cx + lado / 2, cy + ah / 2);
            cv.drawBitmap(logo, null, rect, paintLogo);
        }
        // Texto de la operación justo por debajo
        paintTexto.setTextSize(14 * d);
        paintTexto.setColor(0xFFCFD5DC);
        paintTexto.setLetterSpacing(0.04f);
        // texto must not be null, because it is upper-cased on every frame.
        cv.drawText(texto.toUpperCase(), cx, cy + r + 30 * d, paintTexto);
        paintTexto.setTypeface(Typeface.DEFAULT);
        paintTexto.setTextSize(12 * d);
        paintTexto.setColor(0xFF8A939D);
        paintTexto.setLetterSpacing(0f);
        cv.drawText("Un momento", cx, cy + r + 50 * d, paintTexto);
        // Puts bold back so the first line of the next frame starts bold again.
        paintTexto.setTypeface(Typeface.DEFAULT_BOLD);
        // Asks for another frame on every draw, so the animation runs as long as the view keeps
        // being drawn.
        postInvalidateOnAnimation();   // anima mientras viva
    }

    /** Pone el overlay encima del contenido con un fundido breve. */
    static Cargando poner(Activity a, String texto) {
        ViewGroup contenido = a.findViewById(android.R.id.content);
        Cargando v = new Cargando(a, texto);
        // -1 means MATCH_PARENT on both sides, and because it is added last it draws over the
        // existing content.
        contenido.addView(v, new FrameLayout.LayoutParams(-1, -1));
        v.setAlpha(0f);
        v.animate().alpha(1f).setDuration(200).start();
        return v;
    }

    /** Quita el overlay con un fundido breve. */
    static void quitar(final Cargando v) {
        // Null or already detached overlays are ignored.
        if (v == null || v.getParent() == null) return;
        v.animate().alpha(0f).setDuration(200).withEndAction(() -> {
            // The parent is checked again because the view may have been removed during the 200 ms
            // fade.
            if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
        }).start();
    }

    /** Gesto "tirar para actualizar" sobre una vista desplazable arriba del
     *  todo: si se baja el dedo más de 110 dp desde la cima, al soltar se
     *  lanza el refresco. Un toque seco no dispara. */
    static void alTirar(final View scroll, final Runnable refrescar) {
        // One-element arrays hold state the lambda can change; NaN means no anchor point yet.
        final float[] y0 = {Float.NaN};
        final boolean[] tirando = {false};
        scroll.setOnTouchListener((v, e) -> {
            float umbral = 110 * v.getResources().getDisplayMetrics().density;
            switch (e.getActionMasked()) {
                case android.view.MotionEvent.ACTION_DOWN:
                    // The anchor is set only if the view is already at the top.
                    y0[0] = v.getScrollY() == 0 ? e.getRawY() : Float.NaN;
                    tirando[0] = false;
                    break;
                case android.view.MotionEvent.ACTION_MOVE:
                    // If the scroll reaches the top during the gesture, the anchor is taken from
                    // that moment.
                    if (Float.isNaN(y0[0]) && v.getScrollY() == 0) y0[0] = e.getRawY();
                    // Example: at density 2 the threshold is 220 px, so a press at raw y 300 arms
                    // once the finger passes 520. After that it stays armed until release or
                    // cancel, even if the finger moves back up.
                    if (!Float.isNaN(y0[0]) && v.getScrollY() == 0 && e.getRawY() - y0[0] > umbral)
                        tirando[0] = true;
                    break;
                case android.view.MotionEvent.ACTION_UP:
                    if (tirando[0]) refrescar.run();
                    tirando[0] = false; y0[0] = Float.NaN; break;
                case android.view.MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture resets the state without refreshing.
                    tirando[0] = false; y0[0] = Float.NaN; break;
            }
            return false;   // no tragarse el gesto: el scroll sigue su curso
        });
    }
}
