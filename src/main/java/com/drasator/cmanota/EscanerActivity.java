/*
 * Reads a QR code with the camera. The preview runs on a SurfaceView while the activity is in
 * front and its surface exists; each frame is asked for one at a time and decoded by ZXing on a
 * worker thread, and a frame without a code asks for the next. With the "vincular" extra the code
 * is a CM Manager link code, handed to Vincular.enviar, which shows its result on this screen.
 * Without it the code is the tablet's Wi-Fi Direct group in the standard Wi-Fi QR text
 * (WIFI:T:WPA;S:<ssid>;P:<passphrase>;;), handed to Enlace.elegirRed before the screen closes.
 */
package com.drasator.cmanota;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Lector de QR: el código de vinculación de CM Manager o la red de la tablet del copiloto. */
public class EscanerActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final int PERMISO_CAMARA = 1;
    private static final Map<DecodeHintType, Object> PISTAS =
            Collections.singletonMap(DecodeHintType.CHARACTER_SET, "UTF-8");

    private SurfaceView vista;
    private Camera camara;
    /** La superficie de la vista previa existe (entre surfaceChanged y surfaceDestroyed). */
    private boolean hayVista;
    /** Vincular.enviar está en marcha: su respuesta se enseña en esta pantalla, que no se cierra. */
    private boolean enviando;
    private boolean vincular;
    /** Tamaño de los fotogramas de la vista previa. */
    private int ancho, alto;
    private final QRCodeReader lector = new QRCodeReader();
    private final ExecutorService descifra = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        Obligatoria.iniciar(this);
        vincular = getIntent().getBooleanExtra("vincular", false);
        FrameLayout raiz = new FrameLayout(this);
        raiz.setBackgroundColor(0xFF0C0E11);
        vista = new SurfaceView(this);
        vista.getHolder().addCallback(this);
        raiz.addView(vista, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout pie = new LinearLayout(this);
        pie.setOrientation(LinearLayout.VERTICAL);
        pie.setBackgroundColor(0xCC0C0E11);
        pie.setPadding(Ui.dp(this, 18), Ui.dp(this, 14), Ui.dp(this, 18), Ui.dp(this, 18));
        TextView guia = Ui.texto(this, vincular ? "Apunta al QR que te da el jefe de equipo en CM Manager"
                : "Apunta al QR de la tablet (CM Copiloto › Unir con piloto)", 15, 0xFFEEF1F4, true);
        guia.setGravity(Gravity.CENTER);
        pie.addView(guia);
        pie.addView(Ui.hueco(this, 12));
        Button cancelar = Ui.boton(this, "Cancelar", false);
        cancelar.setOnClickListener(v -> onBackPressed());
        pie.addView(cancelar, new LinearLayout.LayoutParams(-1, -2));
        raiz.addView(pie, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        setContentView(raiz);
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISO_CAMARA);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permisos, int[] res) {
        // Once granted, the onResume that follows opens the camera.
        if (code == PERMISO_CAMARA && (res.length == 0 || res[0] != PackageManager.PERMISSION_GRANTED)) {
            Toast.makeText(this, "Sin permiso para la cámara no se puede leer el QR.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        abrir();
    }

    @Override
    protected void onPause() {
        super.onPause();
        cerrar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        descifra.shutdown();
    }

    @Override
    public void onBackPressed() {
        // Vincular shows its answer on this activity, which must still be there to show it.
        if (!enviando) super.onBackPressed();
    }

    @Override public void surfaceCreated(SurfaceHolder h) { }

    @Override
    public void surfaceChanged(SurfaceHolder h, int formato, int ancho, int alto) {
        hayVista = true;
        abrir();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder h) {
        hayVista = false;
        cerrar();
    }

    private void abrir() {
        if (camara != null || !hayVista || enviando
                || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        try {
            camara = Camera.open();
            camara.setDisplayOrientation(90);
            Camera.Parameters p = camara.getParameters();
            List<String> foco = p.getSupportedFocusModes();
            if (foco != null && foco.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camara.setParameters(p);
            }
            ancho = p.getPreviewSize().width;
            alto = p.getPreviewSize().height;
            camara.setPreviewDisplay(vista.getHolder());
            camara.startPreview();
            camara.setOneShotPreviewCallback(this);
        } catch (Exception e) {
            cerrar();
            Toast.makeText(this, "No se puede abrir la cámara.", Toast.LENGTH_LONG).show();
        }
    }

    private void cerrar() {
        if (camara == null) return;
        camara.setPreviewCallback(null);
        camara.stopPreview();
        camara.release();
        camara = null;
    }

    /** Un fotograma (NV21): su primer plano es el brillo, que es lo que lee ZXing. */
    @Override
    public void onPreviewFrame(byte[] datos, Camera c) {
        int w = ancho, h = alto;
        descifra.execute(() -> {
            String texto;
            try {
                texto = lector.decode(new BinaryBitmap(new HybridBinarizer(
                        new PlanarYUVLuminanceSource(datos, w, h, 0, 0, w, h, false))), PISTAS).getText();
            } catch (Exception e) {
                texto = null;   // sin código en este fotograma
            } finally {
                lector.reset();
            }
            String leido = texto;
            runOnUiThread(() -> {
                if (leido != null) leido(leido);
                else seguir();
            });
        });
    }

    /** Pide el fotograma siguiente, si la cámara sigue abierta. */
    private void seguir() {
        if (camara != null) camara.setOneShotPreviewCallback(this);
    }

    private void leido(String texto) {
        if (isFinishing()) return;
        if (vincular) {
            String k = Vincular.codigo(texto);
            if (k == null) {
                Toast.makeText(this, "No es un código de CM Manager.", Toast.LENGTH_SHORT).show();
                seguir();
                return;
            }
            cerrar();
            enviando = true;
            Cargando c = Cargando.poner(this, "Vinculando");
            Vincular.enviar(this, k, () -> { Cargando.quitar(c); enviando = false; });
            return;
        }
        String[] red = red(texto);
        // Wi-Fi Direct asks for a passphrase of 8 characters or more.
        if (red == null || red[1].length() < 8) {
            Toast.makeText(this, "No es el QR de la tablet.", Toast.LENGTH_SHORT).show();
            seguir();
            return;
        }
        // The group is named DIRECT-xy-<name>; what follows the prefix is the tablet's name.
        String nombre = red[0].replaceFirst("^DIRECT-..-", "");
        if (nombre.isEmpty()) nombre = red[0];
        Enlace.elegirRed(this, nombre, red[0], red[1]);
        // A search that ended is paused, and a paused link joins nothing.
        if (Enlace.pausado) Enlace.empezarBusqueda(this);
        Toast.makeText(this, "Uniendo con «" + nombre + "»…", Toast.LENGTH_LONG).show();
        finish();
    }

    /** {ssid, clave} del texto WIFI:…;S:…;P:…;; o null si no lo es. */
    private static String[] red(String t) {
        if (!t.startsWith("WIFI:")) return null;
        String ssid = null, clave = null;
        // Fields end at a ';' that is not escaped; a backslash escapes the character after it.
        for (String campo : t.substring(5).split("(?<!\\\\);")) {
            String v = campo.length() < 2 ? "" : campo.substring(2).replaceAll("\\\\(.)", "$1");
            if (campo.startsWith("S:")) ssid = v;
            else if (campo.startsWith("P:")) clave = v;
        }
        return ssid == null || ssid.isEmpty() || clave == null ? null : new String[]{ssid, clave};
    }
}
