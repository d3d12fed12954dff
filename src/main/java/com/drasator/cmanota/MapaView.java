/*
 * Draws a stage route on a dark grid over Mercator map tiles, with note markers, the car's
 * position, and zoom, pan and rotation. poner loads the points and notes, coche and girarVista
 * update the live state, and seguir, centrarEn and ampliar move the view in code. Touch goes
 * through onTouchEvent into the pinch and gesture detectors. Each onDraw recomputes the
 * fit-to-view transform (mapScale, originX/Y, offsetX/Y) and the cached unzoomed point positions
 * sx/sy, which seguir, centrarEn, puntoCentral and pintarMapa then reuse. So those methods do
 * nothing, or return -1, until a frame with at least two points has been drawn. Tiles are fetched
 * by a shared two-thread pool and kept in process-wide memory and on-disk caches.
 */
package com.drasator.cmanota;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mapa del tramo con zoom/pan multitáctil (dos dedos + doble toque para volver).
 * Con zoom, avisa a {@link AlVer} de las notas que quedan en pantalla.
 */
final class MapaView extends View {

    static final float ANCLA_COCHE = 0.68f;

    /** Dirección de las teselas (OpenStreetMap); se le añade z/x/y.png. */
    static String URL_TESELAS = "https://tile.openstreetmap.org/";

    /** Caché de teselas en memoria, limitada por bytes. */
    private static final LruCache<String, Bitmap> TESELAS = new LruCache<String, Bitmap>(48 * 1024 * 1024) {
        // Sizing entries by their pixel byte count makes the 48 MiB limit a memory budget rather
        // than a tile count.
        @Override protected int sizeOf(String k, Bitmap b) { return b.getByteCount(); }
    };
    /**
     * Keys of tiles being fetched right now, so a tile requested again on each frame starts only
     * one download.
     */
    private static final Set<String> PIDIENDO = Collections.synchronizedSet(new HashSet<>());
    /**
     * Time of the last failed load for each key; tesela skips such keys for 60 seconds.
     */
    private static final Map<String, Long> FALLIDAS = new ConcurrentHashMap<>();
    /**
     * Shared by every instance; two workers limit how many tile requests run at once.
     */
    private static final ExecutorService BAJAR = Executors.newFixedThreadPool(2);

    /**
     * la, lo and km are parallel arrays indexed by route point; km holds each point's distance,
     * which the code compares against a note's "km" × 1000, so it is treated as metres.
     */
    private double[] la = new double[0];
    private double[] lo = new double[0];
    private double[] km = new double[0];
    private JSONArray notas = new JSONArray();
    /**
     * A NaN cocheLa means no car position is known, so the car is not drawn and the view cannot
     * rotate around it.
     */
    private double cocheLa = Double.NaN, cocheLo;
    private JSONObject marcada;
    private boolean modoRuta;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Screen transform: a raw point is scaled by zoom about the view centre and then shifted by
     * panX/panY (see toScreenX).
     */
    private float zoom = 1f, panX, panY;
    private float cocheRumbo = Float.NaN;
    /**
     * Rotation of the whole drawing in degrees around the car; NaN means unrotated.
     */
    private float giroVista = Float.NaN;
    /** Screen point the rotated drawing turns around (the car), set by onDraw for pintarMapa. */
    private float pivotX, pivotY;
    /**
     * Metres of road seguir tries to keep across the screen width.
     */
    private double metrosVista = 700.0;
    /**
     * Zoom that seguir last set; -1 until the first call. It tells seguir whether the user has
     * zoomed by hand since then.
     */
    private float zoomSeguir = -1f;
    /**
     * Unzoomed screen positions of the route points from the last onDraw, before zoom and pan are
     * applied.
     */
    private float[] sx = new float[0], sy = new float[0];

    /**
     * Fit transform from the last onDraw: raw = offset + (mercator − origin) × mapScale.
     */
    private double mapScale, originX, originY;
    private float offsetX, offsetY;
    private final Paint pf = new Paint(Paint.FILTER_BITMAP_FLAG);
    private boolean hayMapa;

    private final android.view.ScaleGestureDetector pinza;
    private final android.view.GestureDetector gestos;

    interface AlVer { void zona(List<JSONObject> notas); }
    private AlVer alVer;
    /**
     * Signature of the last set of notes reported to alVer; a new report is sent only when the
     * signature changes.
     */
    private String vistoAntes = "";

    MapaView(Context c) {
        super(c);
        android.graphics.ColorMatrix cm = new android.graphics.ColorMatrix();
        // The tiles are desaturated and then each channel is scaled by 0.42 with a small offset,
        // which dims the map under the route.
        cm.setSaturation(0.55f);
        cm.postConcat(new android.graphics.ColorMatrix(new float[]{
                0.42f,0,0,0,4, 0,0.42f,0,0,6, 0,0,0.42f,0,10, 0,0,0,1,0}));
        pf.setColorFilter(new android.graphics.ColorMatrixColorFilter(cm));
        pinza = new android.view.ScaleGestureDetector(c, new android.view.ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public void onScaleEnd(android.view.ScaleGestureDetector d) { centrarTramo(); limitar(); invalidate(); }
            @Override public boolean onScale(android.view.ScaleGestureDetector d) {
                // The new zoom is clamped to 1–40. The factor f is applied to the pan so that the
                // point under the fingers stays fixed. Example: zoom 2→4 (f=2), focus 100 px right
                // of centre, panX 0 → panX = 100 − 200 = −100.
                float nz = Math.max(1f, Math.min(40f, zoom * d.getScaleFactor()));
                float f = nz / zoom;
                float cx = d.getFocusX() - getWidth() / 2f, cy = d.getFocusY() - getHeight() / 2f;
                panX = cx - (cx - panX) * f;
                panY = cy - (cy - panY) * f;
                zoom = nz;
                limitar(); invalidate(); return true;
            }
        });
        gestos = new android.view.GestureDetector(c, new android.view.GestureDetector.SimpleOnGestureListener() {
            // Returning true on down is needed for the detector to deliver later scroll and
            // double-tap events.
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (zoom <= 1f) return false;                         // sin zoom, el arrastre no es del mapa
                panX -= dx; panY -= dy; limitar(); invalidate(); return true;
            }
            @Override public boolean onDoubleTap(MotionEvent e) {
                if (zoom > 1f) {
                    zoom = 1f; panX = 0; panY = 0;
                } else {
                    // Amplía alrededor del punto tocado.
                    zoom = 3f;
                    float cx = e.getX() - getWidth() / 2f;
                    float cy = e.getY() - getHeight() / 2f;
                    // Keeps the tapped point under the finger at zoom 3. Example: a tap 200 px
                    // right of centre gives panX = −400, and that point maps to 200×3 − 400 = 200.
                    panX = -cx * 2f;
                    panY = -cy * 2f;
                    limitar();
                }
                invalidate(); return true;
            }
        });
        p.setStrokeCap(Paint.Cap.ROUND);
        t.setFakeBoldText(true);
        t.setTextAlign(Paint.Align.CENTER);
    }

    void poner(JSONArray trazado, JSONArray notasTramo) {
        int n = trazado == null ? 0 : trazado.length();
        la = new double[n]; lo = new double[n]; km = new double[n];
        for (int i = 0; i < n; i++) {
            JSONArray pt = trazado.optJSONArray(i);
            // Each point is read as [lat, lon, …, distance]; the distance is always the last
            // element, whatever the array length.
            la[i] = pt.optDouble(0);
            lo[i] = pt.optDouble(1);
            km[i] = pt.optDouble(pt.length() - 1);
        }
        // A null note list becomes empty, so the drawing and lookup loops never see null.
        notas = notasTramo == null ? new JSONArray() : notasTramo;
        invalidate();
    }

    void coche(double lat, double lon) { cocheLa = lat; cocheLo = lon; invalidate(); }
    void coche(double lat, double lon, float rumbo) { cocheRumbo = rumbo; coche(lat, lon); }

    /** Gira la vista del mapa; NaN la deja sin girar. */
    void girarVista(float grados) {
        // Redraws only when the rotation really changes: it returns when it stays NaN, or when a
        // change is under 0.3°.
        if (Float.isNaN(grados) && Float.isNaN(giroVista)) return;
        if (!Float.isNaN(grados) && !Float.isNaN(giroVista) && Math.abs(grados - giroVista) < 0.3f) return;
        giroVista = grados;
        invalidate();
    }

    boolean girando() { return !Float.isNaN(giroVista); }

    void modoRuta(boolean on) { modoRuta = on; vistoAntes = ""; invalidate(); }

    /** Centra la vista en el coche manteniendo los metros visibles, salvo que
     *  el zoom se haya cambiado a mano: entonces se adoptan los metros del nuevo zoom. */
    void seguir(double lat, double lng) {
        if (mapScale == 0 || getWidth() == 0) return;
        // Metres spanned by the screen width at zoom 1: width/mapScale is the world width in
        // 256-unit Mercator, times metres per world unit at this latitude. Example: 1080 px,
        // mapScale 3000, equator → 0.36 × ~156543 ≈ 56 km.
        double metrosPantalla = getWidth() / mapScale * (Math.cos(Math.toRadians(lat)) * 40075016.686 / 256.0);
        // If zoom differs from the value seguir set last time, the user has changed it, so the
        // metres are read back from it. Example: 14000 m at zoom 10 → metrosVista 1400.
        if (zoomSeguir > 0 && Math.abs(zoom - zoomSeguir) > 0.001d) metrosVista = metrosPantalla / zoom;
        // Keeps the span between 80 m and a full screen, so the zoom computed next is at least 1.
        // Example: 14000 m over 700 m → zoom 20; over 50 m it is clamped to 80 m → 175, then 40.
        metrosVista = Math.max(80d, Math.min(metrosPantalla, metrosVista));
        zoom = (float) Math.max(1d, Math.min(40d, metrosPantalla / metrosVista));
        zoomSeguir = zoom;
        float ax = (float) (offsetX + (mercatorX(lng) - originX) * mapScale);
        float ay = (float) (offsetY + (mercatorY(lat) - originY) * mapScale);
        panX = -(ax - getWidth() / 2f) * zoom;
        // With the view rotated, the car sits 18% of the height below the centre instead of on it.
        panY = -(ay - getHeight() / 2f) * zoom + (girando() ? getHeight() * 0.18f : 0);
        invalidate();
    }

    float zoom() { return zoom; }

    void centrarEn(JSONObject nota) {
        int n = la.length;
        if (n < 2 || mapScale == 0 || nota == null) return;
        double d = nota.optDouble("km") * 1000.0;
        // Picks the first point at or past the note's start, or the last point if the note lies
        // beyond the route.
        int i = 0; while (i < n - 1 && km[i] < d) i++;           // el punto donde cae la nota
        float px = (float) (offsetX + (mercatorX(lo[i]) - originX) * mapScale);
        float py = (float) (offsetY + (mercatorY(la[i]) - originY) * mapScale);
        // Zooms in to at least 4 but never zooms out from a larger zoom.
        zoom = Math.max(zoom, 4f);
        panX = -(px - getWidth() / 2f) * zoom;
        panY = -(py - getHeight() / 2f) * zoom;
        limitar();
        marcada = nota;                                          // se resalta al dibujar
        invalidate();
    }

    void ampliar(float factor) {
        float nz = Math.max(1f, Math.min(40f, zoom * factor));
        // The point nearest the screen centre is found before zoom changes, because puntoCentral
        // measures with the current zoom and pan.
        int centered = puntoCentral();
        zoom = nz;
        if (nz <= 1f || centered < 0) {
            panX = 0f;
            panY = 0f;
        } else {
            ponerEnCentro(centered);
        }
        limitar();
        invalidate();
    }

    private int puntoCentral() {
        int n = sx.length;
        // -1 when there are fewer than two cached points or no layout yet, so callers then fall
        // back to resetting the pan.
        if (n < 2 || getWidth() == 0) return -1;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        int mejor = 0; float dist = Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            float dx = toScreenX(sx[i]) - cx, dy = toScreenY(sy[i]) - cy;
            float d2 = dx * dx + dy * dy;
            if (d2 < dist) { dist = d2; mejor = i; }
        }
        return mejor;
    }

    private void ponerEnCentro(int punto) {
        // Inverse of toScreenX for a screen-centre target: it solves (sx − w/2)·zoom + w/2 + panX
        // = w/2.
        panX = -(sx[punto] - getWidth() / 2f) * zoom;
        panY = -(sy[punto] - getHeight() / 2f) * zoom;
    }

    private void centrarTramo() {
        if (zoom <= 1f) {
            panX = 0f;
            panY = 0f;
            return;
        }
        int punto = puntoCentral();
        if (punto >= 0) ponerEnCentro(punto);
    }

    private static double mercatorY(double latitud) {
        double r = Math.toRadians(Math.max(-85, Math.min(85, latitud)));
        // Web Mercator y in the same 0–256 world as mercatorX, with latitude clamped to ±85°.
        // Example: latitude 0 → (1 − ln(1)/π)/2 × 256 = 128.
        return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * 256;
    }

    // Convierte las coordenadas actuales de la pantalla (incluido pan/zoom) a mundo
    // Mercator para localizar teselas en la misma transformación del trazado.
    private double aMundoX(float screenX) {
        // Undoes toScreenX first, then the onDraw fit, giving a world x that matches the tile
        // grid.
        float unzoomedX = ((screenX - getWidth() / 2f - panX) / zoom) + getWidth() / 2f;
        return originX + (unzoomedX - offsetX) / mapScale;
    }

    private double aMundoY(float screenY) {
        float unzoomedY = ((screenY - getHeight() / 2f - panY) / zoom) + getHeight() / 2f;
        return originY + (unzoomedY - offsetY) / mapScale;
    }

    // Dibuja las teselas OSM con la misma transformación que el trazado (Mercator).
    // Con la vista girada se cubre la pantalla girada. hayMapa queda a falso si no
    // se pintó ninguna tesela, y entonces no se muestra la atribución.
    private void pintarMapa(Canvas canvas, float width, float height) {
        // mapScale·zoom is screen pixels per world unit, and log₂ of it gives the tile zoom,
        // clamped to 1–18. Example: 3000 → log₂ ≈ 11.55 → z 11, 2048 tiles per side, each 0.125
        // units ≈ 375 px.
        int z = (int) Math.max(1, Math.min(18, Math.floor(Math.log(mapScale * zoom) / Math.log(2))));
        int n = 1 << z;
        double tilePx = 256.0 / n;
        // When rotated, the covered area is the box around the screen turned back about the
        // pivot, so rotated corners still get tiles.
        RectF vista = new RectF(0, 0, width, height);
        if (girando() && !Double.isNaN(cocheLa)) {
            android.graphics.Matrix vuelta = new android.graphics.Matrix();
            vuelta.setRotate(-giroVista, pivotX, pivotY);
            vuelta.mapRect(vista);
        }
        double x1 = aMundoX(vista.left), x2 = aMundoX(vista.right);
        double y1 = aMundoY(vista.top), y2 = aMundoY(vista.bottom);
        int tx1 = (int) Math.floor(x1 / tilePx), tx2 = (int) Math.floor(x2 / tilePx);
        int ty1 = (int) Math.floor(y1 / tilePx), ty2 = (int) Math.floor(y2 / tilePx);
        // More than 60 tiles in view means nothing is drawn this frame rather than flooding the
        // download queue.
        if ((tx2 - tx1 + 1) * (ty2 - ty1 + 1) > 60) return;   // nunca pedir una barbaridad
        RectF q = new RectF();
        boolean hay = false;
        for (int tx = tx1; tx <= tx2; tx++)
            for (int ty = ty1; ty <= ty2; ty++) {
                // Rows above or below the world are skipped; columns wrap instead, e.g. column −1
                // with n 2048 → 2047.
                if (ty < 0 || ty >= n) continue;
                Bitmap b = tesela(z, ((tx % n) + n) % n, ty);
                if (b == null) continue;
                // Each tile corner goes through the same fit and zoom transform as the route; the
                // extra half pixel on the far edges closes seams between neighbours.
                q.set(toScreenX((float) (offsetX + (tx * tilePx - originX) * mapScale)),
                      toScreenY((float) (offsetY + (ty * tilePx - originY) * mapScale)),
                      toScreenX((float) (offsetX + ((tx + 1) * tilePx - originX) * mapScale)) + .5f,
                      toScreenY((float) (offsetY + ((ty + 1) * tilePx - originY) * mapScale)) + .5f);
                canvas.drawBitmap(b, null, q, pf);
                hay = true;
            }
        // Set only after the loop, so the attribution reflects whether this frame drew any tile.
        hayMapa = hay;
    }

    /** Una tesela del mapa; si no la hay en el cajón, la baja en segundo plano. */
    private Bitmap tesela(int z, int x, int y) {
        // Keys take the form z/x/y and are shared by the memory cache, the in-flight set, the
        // failure map and the disk path.
        String clave = z + "/" + x + "/" + y;
        Bitmap b = TESELAS.get(clave);
        if (b != null) return b;
        // Checked in order: memory cache, a request already running, then a recent failure; each
        // returns at once without work.
        if (PIDIENDO.contains(clave)) return null;
        Long fallo = FALLIDAS.get(clave);
        if (fallo != null && System.currentTimeMillis() - fallo < 60_000) return null;
        PIDIENDO.add(clave);
        File cache = new File(getContext().getCacheDir(), "mapa/" + clave + ".png");
        BAJAR.execute(() -> { try {
            // Disk copies older than 30 days are stale: 30L keeps the product as a long of
            // 2,592,000,000 ms.
            boolean caducada = cache.exists() && System.currentTimeMillis() - cache.lastModified() >= 30L * 24 * 3600 * 1000;
            Bitmap resultado = (cache.exists() && !caducada) ? BitmapFactory.decodeFile(cache.getPath()) : null;
            if (resultado == null) {
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(
                            URL_TESELAS + clave + ".png").openConnection();
                    c.setRequestProperty("User-Agent", "CMAnota/0.9.82 (Android; Competition Manager)");
                    c.setConnectTimeout(8000); c.setReadTimeout(10000);
                    if (c.getResponseCode() == 200) {
                        byte[] datos;
                        try (InputStream in = c.getInputStream(); java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
                            byte[] buffer = new byte[8 * 1024];
                            // Reads until read reports no more bytes, collecting the whole body
                            // before decoding.
                            for (int leido; (leido = in.read(buffer)) > 0; ) out.write(buffer, 0, leido);
                            datos = out.toByteArray();
                        }
                        resultado = BitmapFactory.decodeByteArray(datos, 0, datos.length);
                        // A response is written to disk only if it decodes as an image.
                        if (resultado != null) {
                            cache.getParentFile().mkdirs();
                            try (FileOutputStream salida = new FileOutputStream(cache)) { salida.write(datos); }
                        }
                    }
                    c.disconnect();
                } catch (Exception ignorado) {
                    // Sin red o sin poder guardar: se sigue con lo que haya.
                }
            }
            // Si no se pudo bajar, vale la copia caducada.
            if (resultado == null && caducada) resultado = BitmapFactory.decodeFile(cache.getPath());
            // postInvalidate is used because this runs on a worker thread; the next frame then
            // finds the tile in memory.
            if (resultado != null) { TESELAS.put(clave, resultado); FALLIDAS.remove(clave); postInvalidate(); }
            else FALLIDAS.put(clave, System.currentTimeMillis());
        } catch (Exception e) { FALLIDAS.put(clave, System.currentTimeMillis()); }
            finally { PIDIENDO.remove(clave); } });
        // The caller always gets null on a miss; the tile appears on a later frame.
        return null;
    }

    void alVer(AlVer l) { alVer = l; }

    /** Limita el desplazamiento para que el trazado no se salga de la vista. */
    private void limitar() {
        // Allowed pan is the extra width gained by zooming plus 30% of the view. Example: width
        // 1000 at zoom 3 → 1000 + 300 = 1300 px either way.
        float allowedX = getWidth() * (zoom - 1f) / 2f + getWidth() * .30f;
        float allowedY = getHeight() * (zoom - 1f) / 2f + getHeight() * .30f;
        // At zoom 1 or below the pan is always reset, so the unzoomed view is always centred.
        if (zoom <= 1f) { panX = 0; panY = 0; return; }
        panX = Math.max(-allowedX, Math.min(allowedX, panX));
        panY = Math.max(-allowedY, Math.min(allowedY, panY));
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // Si hay zoom o varios dedos, el deslizamiento es del mapa y no del contenedor.
        if (e.getPointerCount() > 1 || zoom > 1f)
            getParent().requestDisallowInterceptTouchEvent(true);
        // Pinch events go first; while a pinch is running, the one-finger detector is not fed.
        pinza.onTouchEvent(e);
        // Mientras haya pinza en marcha, el arrastre NO cuenta.
        if (!pinza.isInProgress()) gestos.onTouchEvent(e);
        // Always consuming the event keeps the following events of the gesture coming to this
        // view.
        return true;
    }

    private float toScreenX(float rawX) {
        return (rawX - getWidth() / 2f) * zoom + getWidth() / 2f + panX;
    }

    private float toScreenY(float rawY) {
        return (rawY - getHeight() / 2f) * zoom + getHeight() / 2f + panY;
    }

    /**
     * Maps a note grade to a colour; null, empty or unknown grades get grey.
     */
    static int color(String g) {
        switch (g == null ? "" : g) {
            case "5": case "6": return 0xFF22C55E;
            case "HORQ": return 0xFFB91C1C;
            case "4": return 0xFFF5C518;
            case "3": return 0xFFFF8A1F;
            case "1": case "2": return 0xFFF32D21;
            default: return 0xFF4B5563;
        }
    }

    /** Nota cuyo tramo cubre la distancia (de las puntuadas), o null. */
    private JSONObject notaEn(double d) {
        for (int i = 0; i < notas.length(); i++) {
            JSONObject nt = notas.optJSONObject(i);
            double a = nt.optDouble("km") * 1000;
            // A note covers at least 15 m, and 30 m when "metros" is missing; notes without a
            // grade never match.
            double l = Math.max(15, nt.optDouble("metros", 30));
            if (d >= a && d <= a + l && !nt.optString("grado").isEmpty()) return nt;
        }
        return null;
    }

    @Override protected void onDraw(Canvas c) {
        float d = getResources().getDisplayMetrics().density;
        float w = getWidth(), h = getHeight(), pad = 22 * d;
        // A full background fill each frame, since nothing from the last frame is kept.
        c.drawColor(0xFF131820);

        // Rejilla de fondo.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1);
        p.setColor(0xFF1C2330);
        // Grid spacing is 32 dp, so it looks the same on any screen density.
        for (float x = 0; x < w; x += 32 * d) c.drawLine(x, 0, x, h, p);
        for (float y = 0; y < h; y += 32 * d) c.drawLine(0, y, w, y, p);

        int n = la.length;
        t.setTextSize(14 * d); t.setColor(0xFF9AA3AD);
        // With fewer than two points there is no box to fit, so the frame ends with a message and
        // the transform fields keep their old values.
        if (n < 2) {
            c.drawText("Sin trazado todavía: graba una pasada", w / 2, h / 2, t);
            return;
        }
        double minx = 1e9, maxx = -1e9, miny = 1e9, maxy = -1e9;
        for (int i = 0; i < n; i++) {
            double mx = mercatorX(lo[i]), my = mercatorY(la[i]);
            minx = Math.min(minx, mx); maxx = Math.max(maxx, mx);
            miny = Math.min(miny, my); maxy = Math.max(maxy, my);
        }
        // Escala uniforme en Mercator, la misma proyección que las teselas.
        double rx = Math.max(1e-9, maxx - minx), ry = Math.max(1e-9, maxy - miny);
        // One scale for both axes keeps the shape true and fits the longer side inside a 22 dp
        // pad. Example: rx 0.01, ry 0.005, 948×1788 px free → min(94800, 357600) = 94800.
        double s = Math.min((w - 2 * pad) / rx, (h - 2 * pad) / ry);
        // Centres the fitted box in whatever space is left on the shorter axis.
        float ox = (float) ((w - rx * s) / 2);
        float oy = (float) ((h - ry * s) / 2);
        originX = minx; originY = miny;
        mapScale = s; offsetX = ox; offsetY = oy;
        boolean rotarVista = girando() && !Double.isNaN(cocheLa);
        // Rotation pivots on the car's screen position and needs a known car, so with no position
        // the view stays unrotated.
        if (rotarVista) {
            pivotX = toScreenX((float) (ox + (mercatorX(cocheLo) - minx) * s));
            pivotY = toScreenY((float) (oy + (mercatorY(cocheLa) - miny) * s));
            c.save();
            c.rotate(giroVista, pivotX, pivotY);
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFF131820);
            float diagonal = (float) Math.hypot(w, h);
            // Repaints an oversized background under the rotated canvas, so corners the rotation
            // exposes are not left showing the unrotated grid.
            c.drawRect(-diagonal, -diagonal, w + diagonal, h + diagonal, p);
            p.setStyle(Paint.Style.STROKE);
        }
        // Tiles are drawn after the rotation has started, so they turn with the route.
        pintarMapa(c, w, h);

        float[] px = new float[n], py = new float[n];
        // The arrays are reused and only replaced when the point count changes.
        if (sx.length != n) { sx = new float[n]; sy = new float[n]; }
        for (int i = 0; i < n; i++) {
            sx[i] = (float) (ox + (mercatorX(lo[i]) - minx) * s);
            sy[i] = (float) (oy + (mercatorY(la[i]) - miny) * s);
            px[i] = toScreenX(sx[i]);
            py[i] = toScreenY(sy[i]);
        }
        boolean conEtiquetas = zoom >= 2.5f;
        for (int i = 0; i < n - 1; i++) {
            JSONObject nt = notaEn(km[i]);
            p.setStrokeWidth(6 * d);
            // Each segment takes the colour of the graded note covering its start point; in route
            // mode all segments are blue.
            p.setColor(modoRuta ? 0xFF3B82F6 : color(nt == null ? "" : nt.optString("grado")));
            c.drawLine(px[i], py[i], px[i + 1], py[i + 1], p);
        }

        // Notas: con poco zoom, sólo las de grado 1 a 3 y las horquillas.
        t.setTextSize(11 * d);
        for (int i = 0; i < notas.length(); i++) {
            JSONObject nt = notas.optJSONObject(i);
            String g = nt.optString("grado");
            if (g.isEmpty()) continue;
            // Below 2.5× zoom only grades 1–3 and hairpins are marked, which keeps the full view
            // readable.
            if (!conEtiquetas && !(g.equals("3") || g.equals("2") || g.equals("1") || g.equals("HORQ")))
                continue;
            double a = nt.optDouble("km") * 1000;
            int j = 0;
            while (j < n - 1 && km[j] < a) j++;
            // The highlighted note is matched by its "n" field, not by object identity.
            if (marcada != null && nt.optInt("n") == marcada.optInt("n")) {
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(3 * d);
                p.setColor(Color.WHITE);
                c.drawCircle(px[j], py[j], 17 * d, p);
            }
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFF0C0E11);
            c.drawCircle(px[j], py[j], 10 * d, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(2.5f * d);
            p.setColor(color(g));
            c.drawCircle(px[j], py[j], 10 * d, p);
            t.setColor(Color.WHITE);
            c.drawText(g.equals("HORQ") ? "H" : g, px[j], py[j] + 4 * d, t);
        }

        // Con zoom se avisa de las notas visibles; sin zoom, de ninguna (null).
        // Sólo se avisa cuando cambia el conjunto.
        if (alVer != null) {
            List<JSONObject> delZoom = new ArrayList<>();
            // The signature starts with "z" when zoomed, so moving from zoomed to unzoomed always
            // counts as a change, even with no notes listed.
            StringBuilder firma = new StringBuilder(zoom > 1f ? "z" : "");
            if (zoom > 1f) {
                for (int i = 0; i < notas.length(); i++) {
                    JSONObject nt = notas.optJSONObject(i);
                    double a = nt.optDouble("km") * 1000;
                    double f = a + Math.max(15, nt.optDouble("metros", 30));
                    for (int j = 0; j < n; j++) {
                        // A note is listed if any point inside its span is on screen; break stops
                        // it being added twice.
                        if (km[j] < a || km[j] > f) continue;
                        if (px[j] < 0 || px[j] > w || py[j] < 0 || py[j] > h) continue;
                        delZoom.add(nt); firma.append(i).append(',');
                        break;
                    }
                }
                if (delZoom.isEmpty()) {
                    // Si no hay ninguna en pantalla: la última nota antes del punto
                    // central y la primera después.
                    int centro = puntoCentral();
                    double d0 = centro >= 0 ? km[centro] : 0;
                    int pa = -1, ps = -1;
                    JSONObject ant = null, sig = null;
                    for (int i = 0; i < notas.length(); i++) {
                        JSONObject nt = notas.optJSONObject(i);
                        // Notes are scanned in list order: the last one at or before the centre
                        // distance wins, and the first one after it is kept.
                        if (nt.optDouble("km") * 1000 <= d0) { pa = i; ant = nt; }
                        else if (sig == null) { ps = i; sig = nt; }
                    }
                    if (ant != null) { delZoom.add(ant); firma.append(pa).append(','); }
                    if (sig != null) { delZoom.add(sig); firma.append(ps).append(','); }
                }
            }
            if (!firma.toString().equals(vistoAntes)) {
                vistoAntes = firma.toString();
                List<JSONObject> destino = zoom > 1f ? delZoom : null;
                // The listener is posted instead of called, so it never runs in the middle of
                // onDraw; null tells it that there is no zoom.
                post(() -> alVer.zona(destino));
            }
        }

        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFF22C55E);
        c.drawCircle(px[0], py[0], 7 * d, p);
        p.setColor(Color.WHITE);
        // Start is a green circle and the end a white square; "SALIDA" is hidden in route mode,
        // where the end label reads "SALIDA DEL TRAMO".
        c.drawRect(px[n - 1] - 6 * d, py[n - 1] - 6 * d, px[n - 1] + 6 * d, py[n - 1] + 6 * d, p);
        t.setTextSize(11 * d); t.setColor(0xFF6EE7A0);
        if (!modoRuta) c.drawText("SALIDA", px[0], py[0] + 20 * d, t);
        t.setColor(Color.WHITE);
        c.drawText(modoRuta ? "SALIDA DEL TRAMO" : "META", px[n - 1], py[n - 1] - 12 * d, t);

        if (rotarVista) {
            // When rotated, the car is drawn before restore so it turns with the map.
            drawCoche(c, ox, oy, minx, miny, s, d);
            c.restore();
        }

        if (hayMapa) {                                  // atribución de las teselas
            t.setTextSize(9 * d);
            t.setColor(0xB3FFFFFF);
            t.setTextAlign(Paint.Align.LEFT);
            // Drawn after any restore, so the attribution stays upright in the corner.
            c.drawText("© OpenStreetMap", 6 * d, h - 6 * d, t);
            t.setTextAlign(Paint.Align.CENTER);
        }

        // When unrotated, the car is drawn last, on top of everything else.
        if (!rotarVista) drawCoche(c, ox, oy, minx, miny, s, d);
    }

    private void drawCoche(Canvas canvas, float ox, float oy, double minx, double miny, double s, float d) {
        if (Double.isNaN(cocheLa)) return;
        float cx = toScreenX((float) (ox + (mercatorX(cocheLo) - minx) * s));
        float cy = toScreenY((float) (oy + (mercatorY(cocheLa) - miny) * s));
        // With no heading known, a plain circle is drawn instead of the arrow.
        if (Float.isNaN(cocheRumbo)) {
            p.setColor(0xFF3B82F6);
            canvas.drawCircle(cx, cy, 9 * d, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(3 * d);
            p.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, 9 * d, p);
            return;
        }
        android.graphics.Path flecha = new android.graphics.Path();
        float r = 15 * d;
        // The arrow points up at 0° and is turned clockwise by the heading in degrees, around the
        // car's position.
        flecha.moveTo(0, -r);
        flecha.lineTo(r * 0.72f, 0.85f * r);
        flecha.lineTo(0, r * 0.45f);
        flecha.lineTo(-r * 0.72f, 0.85f * r);
        flecha.close();
        canvas.save();
        canvas.translate(cx, cy);
        canvas.rotate(cocheRumbo);
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFF4285F4);
        canvas.drawPath(flecha, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2.5f * d);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setColor(Color.WHITE);
        canvas.drawPath(flecha, p);
        canvas.restore();
    }

    /**
     * Trazado del tramo: el de referencia si tiene más de un punto; si no, el GPS
     * de la última pasada.
     */
    static JSONArray trazado(JSONObject tramo) {
        JSONObject referencia = tramo.optJSONObject("referencia");
        // The reference trace is used only when it has at least two points; otherwise the last
        // pass's "traza" is used.
        if (referencia != null && referencia.optJSONArray("p") != null && referencia.optJSONArray("p").length() > 1)
            return referencia.optJSONArray("p");
        JSONObject pasada = Almacen.ultimaPasada(tramo);
        // This may return null when the pass has no "traza"; poner treats null as an empty route.
        return pasada == null ? new JSONArray() : pasada.optJSONArray("traza");
    }

    /**
     * Longitude mapped linearly into the 0–256 world: −180 → 0, 0 → 128, 180 → 256.
     */
    private static double mercatorX(double longitud) { return (longitud + 180) / 360 * 256; }
}
