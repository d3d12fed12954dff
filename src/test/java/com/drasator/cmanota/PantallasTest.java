/*
 * Robolectric tests of the screens a driver goes through: login, the main tabs, the stage list,
 * the QR scanner and updates. Suplentes.arrancar runs before every test and Suplentes.parar after
 * it. Static helpers find views by exact text, hint or content description, click them, and read
 * AlertDialogs; other test classes in the package call ver and tocar as well. Views are found only
 * by their visible strings, so changing a label in the app also breaks these lookups.
 */
package com.drasator.cmanota;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Las pantallas que arrancan y sostienen la app, usadas como las usaría el piloto. */
@RunWith(RobolectricTestRunner.class)
public class PantallasTest {
    /**
     * Application used as context and to grant permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void arrancar() throws Exception { Suplentes.arrancar(); }
    @After public void parar() { Suplentes.parar(); }

    /** La vista que muestra este texto (o pista, o descripción) dentro de v; null si no hay. */
    static View ver(View v, String t) {
        // A TextView matches if its text or its hint equals t exactly, and any view matches on its
        // content description. String.valueOf turns a null hint or description into "null" before
        // the comparison.
        if (v instanceof TextView && (t.contentEquals(((TextView) v).getText())
                || t.contentEquals(String.valueOf(((TextView) v).getHint())))
                || t.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        // Searches depth-first in child order and returns the first match; for a view that is not
        // a ViewGroup the loop does not run.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = ver(((ViewGroup) v).getChildAt(i), t);
            if (r != null) return r;
        }
        return null;
    }

    static View ver(Activity a, String t) { return ver(a.getWindow().getDecorView(), t); }

    /** Toca lo que muestra este texto: la vista misma o la fila que la contiene. */
    static void tocar(View raiz, String t) {
        // From the found view, the next step climbs parents until one has a click listener, so a
        // label inside a clickable row clicks the row; if nothing matches, ver returns null and
        // the climb throws NullPointerException.
        View v = ver(raiz, t);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** Pulsa el botón «sí» del diálogo (el diálogo lo entrega por el hilo principal). */
    static void si(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper, so the result is visible when si
        // returns.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The most recent AlertDialog shown, or null if none.
     */
    static AlertDialog aviso() { return ShadowAlertDialog.getLatestAlertDialog(); }

    static String titulo(AlertDialog d) { return String.valueOf(shadowOf(d).getTitle()); }

    /** Espera a que salga un diálogo nuevo y lo devuelve. */
    static AlertDialog otroAviso(AlertDialog antes) throws Exception {
        // Compares by identity, so a new dialog with the same title as the old one is still
        // detected.
        Espera.hasta(() -> aviso() != null && aviso() != antes);
        return aviso();
    }

    @Test
    public void entrarPideLosDatosRechazaLaClaveMalaYConLaBuenaPasaALaPrincipal() throws Exception {
        // Launcher intent, the same one the home screen sends.
        Intent lanzar = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Activity a = Robolectric.buildActivity(EntrarActivity.class, lanzar).setup().get();
        View raiz = a.getWindow().getDecorView();
        tocar(raiz, "Entrar");
        // Tapping Entrar with both fields empty gives "Faltan datos".
        assertEquals("Faltan datos", titulo(aviso()));

        ((EditText) ver(raiz, "Email o teléfono")).setText("laura@drasa.example");
        ((EditText) ver(raiz, "Contraseña")).setText("rally2024");
        // The current dialog is kept so otroAviso waits for the next one instead of returning it
        // again.
        AlertDialog antes = aviso();
        tocar(raiz, "Entrar");
        assertEquals("No se ha podido entrar", titulo(otroAviso(antes)));
        // The wrong key is rejected and leaves no session.
        assertFalse(Cuenta.dentro(a));

        ((EditText) ver(raiz, "Contraseña")).setText("rally2025");
        tocar(raiz, "Entrar");
        // A good login finishes this activity and starts MainActivity; the test polls until it is
        // finishing.
        Espera.hasta(a::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Laura", Cuenta.nombre(a));
        assertEquals("Escudería Drasa", Cuenta.equipo(a).optString("nombre"));
    }

    @Test
    public void laPestanaLlegaEnElExtraYEnUnIntentNuevoYAjustesSoloAbreElMenu() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("pestana", Marco.TRAMOS)).setup();
        // Marco.TRAMOS in the "pestana" extra opens the stages tab, the only tab with a "Nuevo"
        // button.
        Activity a = c.get();
        assertNotNull(ver(a, "Nuevo"));
        tocar(a.getWindow().getDecorView(), "Conexión");
        assertNotNull(ver(a, "Unir con copiloto"));
        // Switching to Conexión hides the stages tab's "Nuevo".
        assertNull(ver(a, "Nuevo"));

        tocar(a.getWindow().getDecorView(), "Ajustes");
        // Ajustes opens a dialog menu and leaves the current tab in place.
        assertNotNull(ver(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Cerrar sesión"));
        assertNotNull(ver(a, "Unir con copiloto"));

        // newIntent on the same activity instance must switch back to the stages tab.
        c.newIntent(new Intent(app, MainActivity.class).putExtra("pestana", Marco.TRAMOS));
        assertNotNull(ver(a, "Nuevo"));
    }

    @Test
    public void tramosListaLosDelEquipoYLosDelMovilYNuevoGuardaUnoYVaAGrabar() throws Exception {
        // Logs in directly through Cuenta.llamar and stores the answer, without the login screen.
        Cuenta.guardar(app, Cuenta.llamar(app, "entrar",
                new JSONObject().put("usuario", "laura@drasa.example").put("clave", "rally2025"), false));
        // A stage saved only on the device, with one pass, one note and a two-point trace.
        JSONObject guardado = Almacen.nuevo("m1", "Tramo nuevo 2", "", 0, 0, 0);
        guardado.put("pasadas", new JSONArray().put(new JSONObject().put("n", 1)
                .put("notas", new JSONArray().put(new JSONObject().put("km", 0.1).put("lado", "IZQ").put("grado", "3")))
                .put("traza", new JSONArray("[[42.33,-7.86,0],[42.34,-7.87,1400]]"))));
        Almacen.guardar(app, guardado);
        Activity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("pestana", Marco.TRAMOS)).setup().get();
        View raiz = a.getWindow().getDecorView();
        // The team's rally heading appears in capitals and the team stages are listed next to the
        // local one.
        assertNotNull(ver(raiz, "RALLY DE OURENSE"));
        assertNotNull(ver(raiz, "TC2 Ribadavia"));

        tocar(raiz, "TC1 Carballiño");
        // Tapping a team stage starts TramoActivity with extras from the server's record: id
        // r12_34 built from rally 12 and stage 34, plus the rally name and km 12.34.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(TramoActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("r12_34", i.getStringExtra("id"));
        assertEquals("Rally de Ourense", i.getStringExtra("rally"));
        assertEquals(12, i.getIntExtra("rally_id", 0));
        assertEquals(34, i.getIntExtra("tramo_id", 0));
        assertEquals(12.34, i.getDoubleExtra("km", 0), 1e-9);
        tocar(raiz, "Tramo nuevo 2");
        assertEquals("m1", shadowOf(a).getNextStartedActivity().getStringExtra("id"));

        // An empty name leaves the default "Tramo nuevo 3" with nombre_puesto false; a typed name
        // is kept with nombre_puesto true. Each round saves a new stage and opens GrabarActivity.
        for (String nombre : new String[]{"", "Subida a Montealegre"}) {
            tocar(raiz, "Nuevo");
            AlertDialog d = aviso();
            ((EditText) ver(d.getWindow().getDecorView(), "Nombre (opcional)")).setText(nombre);
            si(d);
            i = shadowOf(a).getNextStartedActivity();
            assertEquals(GrabarActivity.class.getName(), i.getComponent().getClassName());
            JSONObject t = Almacen.leer(a, i.getStringExtra("id"));
            assertEquals(nombre.isEmpty() ? "Tramo nuevo 3" : nombre, t.optString("nombre"));
            assertEquals(!nombre.isEmpty(), t.optBoolean("nombre_puesto"));
        }
    }

    /** El escáner abierto, con permiso de cámara y su vista previa ya en pantalla. */
    private Activity escaner(boolean vincular) {
        // Camera permission is granted before the activity is built, so the scanner opens the
        // camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Activity a = Robolectric.buildActivity(EscanerActivity.class,
                new Intent(app, EscanerActivity.class).putExtra("vincular", vincular)).setup().get();
        // Relies on the layout: the content's first child is a group whose first child is the
        // preview SurfaceView.
        ViewGroup raiz = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // Announcing a 720×1280 surface lets the scanner start its preview.
        shadowOf((SurfaceView) raiz.getChildAt(0)).getFakeSurfaceHolder().emitSurfaceChanged(0, 720, 1280);
        return a;
    }

    /** Pasa por la cámara un fotograma (NV21) con este QR, hecho con ZXing, y espera a que se lea. */
    private static void enseñar(Activity a, String qr) throws Exception {
        // Reads the activity's private "camara" field to reach the camera shadow.
        Camera cam = ReflectionHelpers.getField(a, "camara");
        Camera.Size t = cam.getParameters().getPreviewSize();
        // The QR is encoded at the preview size, so matrix cell (x, y) maps straight onto frame
        // pixel (x, y).
        BitMatrix m = new QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, t.width, t.height);
        // NV21 is width × height luma bytes followed by half as many chroma bytes; for example
        // 640×480 gives 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[t.width * t.height * 3 / 2];
        // Chroma set to 128 carries no colour; the loop below then writes luma 0 for dark cells
        // and 255 for light ones.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < t.height; y++)
            for (int x = 0; x < t.width; x++) nv21[y * t.width + x] = (byte) (m.get(x, y) ? 0 : 255);
        // Clears earlier toasts so the wait below reacts only to this frame's outcome.
        ShadowToast.reset();
        shadowOf(cam).invokePreviewCallback(nv21);
        // Waits until the frame yields either a toast or a dialog.
        Espera.hasta(() -> ShadowToast.getLatestToast() != null || ShadowDialog.getLatestDialog() != null);
    }

    @Test
    public void unQrDeVincularEntraConLaCuentaDelCodigo() throws Exception {
        Activity a = escaner(true);
        enseñar(a, "Hola");
        // Text that is not a link gets the "No es un código de CM Manager." toast.
        assertEquals("No es un código de CM Manager.", ShadowToast.getTextOfLatestToast());
        // The link logs in as the account it carries: "Pablo", with a "Vinculada" dialog, and the
        // scanner stays open.
        enseñar(a, "https://manager.example/vincular?k=mtm5fbu8");
        Espera.hasta(() -> aviso() != null);
        assertEquals("Vinculada", titulo(aviso()));
        assertEquals("Pablo", Cuenta.nombre(a));
        assertFalse(a.isFinishing());
    }

    @Test
    public void elQrDeLaTabletEligeSuRed() throws Exception {
        Activity a = escaner(false);
        // The SSID carries the "DIRECT-xy-" prefix before the tablet name. This code, with key
        // "corta", is refused and the scanner stays open.
        enseñar(a, "WIFI:T:WPA;S:DIRECT-xy-Tablet Sara;P:corta;;");
        assertEquals("No es el QR de la tablet.", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // The key escapes its semicolon as "\;"; this code is accepted, the tablet name "Tablet
        // Sara" is stored, and the scanner closes.
        enseñar(a, "WIFI:T:WPA;S:DIRECT-xy-Tablet Sara;P:clave\\;1234;;");
        assertEquals("Uniendo con «Tablet Sara»…", ShadowToast.getTextOfLatestToast());
        assertEquals("Tablet Sara", Enlace.tabletNombre(a));
        assertTrue(a.isFinishing());
    }

    /** Menú lateral › Actualizar, y el aviso con que acaba. */
    private static AlertDialog actualizar(Activity a) throws Exception {
        // Opens the side menu, then taps Actualizar inside the menu dialog and returns the dialog
        // that follows.
        tocar(a.getWindow().getDecorView(), "Ajustes");
        AlertDialog antes = aviso();
        tocar(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Actualizar");
        return otroAviso(antes);
    }

    // Robolectric keeps the first reading of an APK's path, so each test downloads only one APK.
    @Test
    public void actualizarOfreceLaVersionNuevaYSeLaDaAlInstalador() throws Exception {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Suplentes.apk picks the file the server offers; nueva.apk leads to "Versión nueva".
        Suplentes.apk = new File("target/nueva.apk");
        AlertDialog d = actualizar(a);
        assertEquals("Versión nueva", titulo(d));
        si(d);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The installer intent carries ApkProvider's uri, the package-archive MIME type and a read
        // grant.
        assertEquals(ApkProvider.uri(a), i.getData());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void actualizarSinVersionNuevaDiceAlDiaYSinServidorSinConexion() throws Exception {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // cmanota.apk leads to "Al día".
        Suplentes.apk = new File("target/cmanota.apk");
        assertEquals("Al día", titulo(actualizar(a)));
        // With the server stopped, the same menu path ends in "Sin conexión".
        Suplentes.parar();
        assertEquals("Sin conexión", titulo(actualizar(a)));
    }
}
