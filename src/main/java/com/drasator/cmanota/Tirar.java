/*
 * Wraps one child view that fills the layout and turns a downward drag, started while the child is
 * scrolled to the top, into a pull gesture. onInterceptTouchEvent watches the drag and takes over
 * once it is clearly vertical and past the touch slop. From then on onTouchEvent turns finger
 * travel into tirado and redraws. dispatchDraw paints the indicator over the child while tirado is
 * above zero. On release past umbral the onRelease callback runs. The fields y0, x0, tirando and
 * tirado carry the gesture state between these three methods.
 */
package com.drasator.cmanota;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Gesto de tirar hacia abajo: mientras se tira se pinta un círculo con el
 * logo y un arco que crece con el tirón (el desplazamiento va al 60 %).
 * Al soltar pasado el umbral se ejecuta la acción.
 *
 * onInterceptTouchEvent se queda con el gesto cuando la vista de dentro ya
 * no puede subir más.
 */
final class Tirar extends FrameLayout
{
	private final View contenido;
	private final Runnable onRelease;
	private final int slop;
	private final Paint fondo = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint arco = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Bitmap logo;
	private final Paint logoPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	/**
	 * NaN in y0 means no gesture is being tracked; it is set on ACTION_DOWN and reset on up or
	 * cancel.
	 */
	private float y0 = Float.NaN, x0;
	private boolean tirando;
	/**
	 * Pull distance in pixels after the 0.6 factor, clamped to 0 through 1.4 × umbral; any value
	 * above 0 makes the indicator visible.
	 */
	private float tirado;

	Tirar(final Context ctx, final View contenido, final Runnable onRelease)
	{
		super(ctx);
		this.contenido = contenido;
		this.onRelease = onRelease;
		this.slop = ViewConfiguration.get(ctx).getScaledTouchSlop();
		addView(contenido, new LayoutParams(-1, -1));
		fondo.setColor(0xFF1C2330);
		arco.setStyle(Paint.Style.STROKE);
		arco.setStrokeCap(Paint.Cap.ROUND);
		arco.setColor(0xFFF32D21);
		setWillNotDraw(false);
		Bitmap b = null;
		try {
			// Catching Throwable also covers decoding errors; logo then stays null and
			// dispatchDraw skips it.
			b = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.logo_cm);
		} catch (final Throwable e) { /* sin logo: la nube pinta el arco y listo */ }
		logo = b;
	}

	private float umbral()
	{
		// At density 3 this is 270 px, so the finger must travel 450 px past the point where the
		// pull starts (270 / 0.6).
		return 90f * getResources().getDisplayMetrics().density;
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent e)
	{
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			y0 = e.getY();
			x0 = e.getX();
			tirando = false;
			return false;
		case MotionEvent.ACTION_MOVE:
			// A move without a tracked down, or after the gesture ended, is never intercepted.
			if (Float.isNaN(y0)) return false;
			final float dy = e.getY() - y0;
			final float dx = Math.abs(e.getX() - x0);
			// Example with slop 24: dy 30 and dx 10 intercepts if the child is already at its top;
			// dy 30 and dx 40 does not, because the drag is mostly horizontal.
			if (dy > slop && dy > dx && !contenido.canScrollVertically(-1)) {
				tirando = true;
				y0 = e.getY(); // desde aquí cuenta el tirón (sin el salto del slop)
				// Returning true sends ACTION_CANCEL to the child, and the rest of the gesture
				// arrives in onTouchEvent.
				return true;
			}
			return false;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			y0 = Float.NaN;
			return false;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent e)
	{
		// Touches that are not part of an intercepted pull are left unconsumed.
		if (!tirando) return false;
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// With umbral 270, a finger 500 px below y0 gives 300, and the cap is 378. Moving back
			// above y0 gives 0.
			tirado = Math.max(0, Math.min(umbral() * 1.4f, (e.getY() - y0) * 0.6f));
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			// The decision is taken before tirado is reset. onRelease runs last, so the indicator
			// is already cleared when the action starts.
			final boolean suelta = tirado >= umbral();
			tirando = false;
			tirado = 0;
			y0 = Float.NaN;
			invalidate();
			if (suelta) onRelease.run();
			return true;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled pull clears the state just like a release, but never runs the action.
			tirando = false;
			tirado = 0;
			y0 = Float.NaN;
			invalidate();
			return true;
		default:
			// Other actions, such as extra pointers, are consumed so the child does not see a half
			// gesture.
			return true;
		}
	}

	@Override
	protected void dispatchDraw(final Canvas canvas)
	{
		// Children are drawn first so that the indicator paints on top of the content.
		super.dispatchDraw(canvas);
		if (tirado <= 0) return;
		final float d = getResources().getDisplayMetrics().density;
		final float radio = 28f * d;
		final float cx = getWidth() / 2f;
		// The circle follows the pull. At density 3, radio is 84 and tirado 100 gives cy 74.8, so a
		// short pull shows the circle partly above the top edge.
		final float cy = tirado - radio * 0.3f;
		fondo.setColor(0xF20C0E11); // oscurísimo ~0.95
		canvas.drawCircle(cx, cy, radio, fondo);
		// p is the progress toward the threshold, from 0 to 1.
		final float p = Math.min(1f, tirado / umbral());
		if (logo != null) {
			// El logo va del 120 de alfa hasta el 255 según el tirón.
			final float w = radio * 1.15f;
			// The height keeps the bitmap's aspect ratio, with the width fixed at 1.15 × radio.
			final float h = w * logo.getHeight() / logo.getWidth();
			logoPaint.setAlpha((int) (120 + 135 * p));
			canvas.drawBitmap(logo, null,
					new RectF(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2), logoPaint);
		}
		arco.setStrokeWidth(3f * d);
		// The arc becomes fully opaque only once a release would trigger the action.
		arco.setAlpha(p >= 1 ? 255 : 170);
		final float inset = 4f * d;
		// The start angle turns with the pull, where −90 is the top, and the sweep reaches 330
		// degrees at p = 1. Example: tirado 270 starts at 126 degrees.
		canvas.drawArc(new RectF(cx - (radio - inset), cy - (radio - inset),
						cx + (radio - inset), cy + (radio - inset)),
				-90f + tirado * 0.8f, 330f * p, false, arco);
	}
}
