/*
 * Draws a row of N rounded lights at a fixed height across the view's full width. poner stores the
 * speed and limit and redraws only when the rounded speed or the limit changes. onDraw lights a
 * share of the lights proportional to speed over limit, colours each by position, and paints them
 * all red once the speed reaches the limit.
 */
package com.drasator.cmanota;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Medidor de luces de velocidad: 14 luces que ocupan todo el ancho disponible y se van encendiendo
 * según te acercas a la velocidad máxima configurada, del verde al rojo; al llegar a ella, todas en rojo.
 */
final class LucesView extends View {
    private static final int N = 14;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);     // base del LED (encendido o apagado)
    private final Paint brillo = new Paint(Paint.ANTI_ALIAS_FLAG);    // halo borroso del LED encendido (glow)
    private double vel = 0, max = 80;
    private final RectF rect = new RectF();

    LucesView(Context c) {
        super(c);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);  // el blur del halo necesita capa software
        brillo.setMaskFilter(new BlurMaskFilter(Ui.dp(c, 6), BlurMaskFilter.Blur.NORMAL));
    }

    void poner(double v, double maxKm) {
        // A limit below 1 is raised to 1, so onDraw never divides by zero or by a negative.
        double nmax = Math.max(1, maxKm);
        // Redibujar solo si cambia la velocidad redondeada o la máxima.
        if (Math.round(v) == Math.round(vel) && nmax == max) return;
        vel = v; max = nmax;
        invalidate();
    }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        // The width is whatever the parent spec gives, and the height is fixed whatever the height
        // spec says.
        setMeasuredDimension(MeasureSpec.getSize(wSpec), Ui.dp(getContext(), 26));
    }

    @Override protected void onDraw(Canvas cv) {
        float gap = Ui.dp(getContext(), 6);
        float hH = Ui.dp(getContext(), 14);
        float top = (getHeight() - hH) / 2f;
        // Ancho de cada LED para ocupar todo el ancho junto con los huecos
        float w = (getWidth() - gap * (N - 1)) / N;
        // For example, at 50 km/h with an 80 limit, 50/80*14 = 8.75, which rounds to 9 lit lights;
        // the cap keeps speeds above the limit at 14.
        int cnt = (int) Math.min(N, Math.round(vel / max * N));
        boolean alLimite = vel >= max;
        for (int i = 0; i < N; i++) {
            rect.set(i * (w + gap), top, i * (w + gap) + w, top + hH);
            boolean on = i < cnt;
            // Al llegar a la máxima, todas en rojo. Si no, la rampa normal.
            int col = alLimite ? 0xFFF32D21 : color(i);
            // The blurred halo is drawn first, so the solid light is painted over it.
            if (on) { brillo.setColor(col); brillo.setAlpha(150); cv.drawRoundRect(rect, hH / 2f, hH / 2f, brillo); }
            // LED: encendido a su color, apagado oscuro (marca el tamaño)
            paint.setColor(on ? col : 0xFF2A2E35);
            cv.drawRoundRect(rect, hH / 2f, hH / 2f, paint);
        }
    }
    /**
     * A ramp by index: lights 0–7 green, 8–10 yellow, 11–12 orange, and 13 red.
     */
    private static int color(int i) {
        if (i < 8) return 0xFF22C55E;
        if (i < 11) return 0xFFF5C518;
        if (i < 13) return 0xFFF97316;
        return 0xFFF32D21;  // la última luz, en rojo
    }
}
