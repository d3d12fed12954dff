/*
 * Tests the side menu, opened from MainActivity's Ajustes tab or GrabarActivity's Menú button, and
 * the screens and dialogs behind each option. Each test first resets Enlace with EnlaceTest.limpio
 * and logs in through Manos.entrar. menu taps the opener and then the option inside the latest
 * dialog, and siguiente pops the next started intent. Joining a co-pilot goes through permission
 * requests, Wi-Fi and location checks and a fallback list of paired Bluetooth devices.
 */
package com.drasator.cmanota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LateralTest {
    private final Context c = RuntimeEnvironment.getApplication();
    private Activity a;

    @Before public void antes() throws Exception { EnlaceTest.limpio(); Manos.entrar(c); }
    @After public void despues() { Enlace.desconectar(); Suplentes.parar(); }

    private void principal() { a = Robolectric.setupActivity(MainActivity.class); }

    /** Abre el menú lateral (la pestaña Ajustes, o «Menú» al grabar) y toca una opción. */
    private void menu(String opcion) {
        // Idling after each tap lets the menu dialog appear before the option is looked up in it,
        // and lets the option's action run.
        PantallasTest.tocar(a.getWindow().getDecorView(), a instanceof GrabarActivity ? "Menú" : "Ajustes");
        ShadowLooper.idleMainLooper();
        PantallasTest.tocar(ShadowDialog.getLatestDialog().getWindow().getDecorView(), opcion);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Each call consumes the intent, so successive calls return successive launches.
     */
    private Intent siguiente() { return shadowOf(a).getNextStartedActivity(); }

    @Test
    public void cadaOpcionLlegaASuPantalla() throws Exception {
        principal();
        menu("Volante, curvas y palabras");
        assertEquals(VolanteActivity.class.getName(), siguiente().getComponent().getClassName());
        menu("Mi cuenta");
        assertEquals(MiCuentaActivity.class.getName(), siguiente().getComponent().getClassName());
        menu("Vincular con CM Manager");
        // The dialog is dismissed so that the next menu call finds its own dialog as the latest
        // one.
        Manos.dialogo("Vincular con CM Manager").dismiss();
        menu("Área Privada de CM");
        Intent web = siguiente();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://web.example/CManager/AreaPrivada/", web.getDataString());
    }

    @Test
    public void cerrarSesionBorraLaCuentaYVuelveAEntrar() throws Exception {
        principal();
        menu("Cerrar sesión");
        Manos.pulsar(Manos.dialogo("¿Cerrar sesión?"), AlertDialog.BUTTON_POSITIVE);
        assertFalse(Cuenta.dentro(c));
        Intent i = siguiente();
        assertEquals(EntrarActivity.class.getName(), i.getComponent().getClassName());
        // CLEAR_TASK means the back stack is emptied, so logging out cannot be undone with Back.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(a.isFinishing());
    }

    private JSONObject grabar() throws Exception {
        JSONObject t = Almacen.nuevo("t1", "Tramo nuevo 1", "", 0, 0, 0);
        Almacen.guardar(c, t);
        a = Robolectric.buildActivity(GrabarActivity.class, new Intent(c, GrabarActivity.class).putExtra("id", "t1"))
                .setup().get();
        return t;
    }

    /** Se conceden los permisos que la pantalla acaba de pedir para unirse con el copiloto. */
    private void conceder() {
        ShadowActivity.PermissionsRequest p = shadowOf(a).getLastRequestedPermission();
        assertEquals(Lateral.PERMISO_COPILOTO, p.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(p.requestedPermissions);
        // Java zeroes new arrays, so every permission is reported as granted.
        int[] si = new int[p.requestedPermissions.length];   // PERMISSION_GRANTED es 0
        a.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, si);
    }

    @Test
    public void desdeElMenuDeGrabarSeCambiaLaVelocidadMaximaYSeAbreUnirConCopiloto() throws Exception {
        JSONObject t = grabar();
        // The option shows the default 80 km/h. Two taps on + give 100, so each tap adds 10.
        menu("Velocidad máxima · 80 km/h");
        AlertDialog d = Manos.dialogo("Velocidad máxima · Tramo nuevo 1");
        PantallasTest.tocar(d.getWindow().getDecorView(), "+");
        PantallasTest.tocar(d.getWindow().getDecorView(), "+");
        Manos.pulsar(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(100, Ajustes.velMax(c, GrabarActivity.claveVel(t)));
        menu("Unir con copiloto");
        conceder();
        Manos.dialogo("Unir con copiloto");
    }

    /** Acabada la primera búsqueda (30 s), pide los permisos, y concedidos se une por Bluetooth. */
    @Test
    public void conLosPermisosSeUneALaTabletEmparejadaPorBluetooth() throws Exception {
        principal();
        // Idling 31 s outlasts the 30 s first search, after which Enlace must be paused.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertTrue(Enlace.pausado);
        menu("Unir con copiloto");
        conceder();
        AlertDialog d = Manos.dialogo("Unir con copiloto");
        BluetoothDevice tablet = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(tablet).setName("Tablet de Marc");
        shadowOf(c.getSystemService(BluetoothManager.class).getAdapter()).setBondedDevices(Collections.singleton(tablet));
        // The neutral button opens the list of paired Bluetooth devices.
        Manos.pulsar(d, AlertDialog.BUTTON_NEUTRAL);
        AlertDialog bt = Manos.dialogo("Bluetooth de reserva");
        assertEquals("Tablet de Marc", shadowOf(bt).getItems()[0].toString());
        shadowOf(bt).clickOnItem(0);
        Espera.hasta(() -> Enlace.unido);
        BluetoothSocket s = ReflectionHelpers.getStaticField(Enlace.class, "actual");
        // The first line written on the socket must be a JSON greeting carrying the pilot of the
        // account entered in antes.
        String hola = new BufferedReader(new InputStreamReader(shadowOf(s).getOutputStreamSink())).readLine();
        assertEquals("Laura", new JSONObject(hola).getString("piloto"));
        menu("Unir con copiloto");
        // Reopening the option must show the joined device.
        assertNotNull(PantallasTest.ver(Manos.dialogo("Unir con copiloto").getWindow().getDecorView(),
                "● Unido con Tablet de Marc"));
    }

    @Test
    public void sinWifiOSinUbicacionPideEncenderlasYSinTabletsEmparejadasLleva() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.BLUETOOTH_CONNECT);
        principal();
        WifiManager wm = c.getSystemService(WifiManager.class);
        wm.setWifiEnabled(false);
        menu("Unir con copiloto");
        // With Wi-Fi off, the first step is a dialog whose positive button opens the Wi-Fi panel.
        Manos.pulsar(Manos.dialogo("Activa la WiFi"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.Panel.ACTION_WIFI, siguiente().getAction());
        wm.setWifiEnabled(true);
        shadowOf(c.getSystemService(LocationManager.class)).setLocationEnabled(false);
        // SDK_INT is static and shared by later tests, so finally restores it even if the dialog
        // never appears.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);   // Android 12
        try {
            menu("Unir con copiloto");
            Manos.pulsar(Manos.dialogo("Activa la ubicación"), AlertDialog.BUTTON_POSITIVE);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, siguiente().getAction());
        menu("Unir con copiloto");
        // With Wi-Fi and location on but no bonded devices, the Bluetooth fallback leads to the
        // system Bluetooth settings.
        Manos.pulsar(Manos.dialogo("Unir con copiloto"), AlertDialog.BUTTON_NEUTRAL);
        Manos.pulsar(Manos.dialogo("Sin tablets emparejadas"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, siguiente().getAction());
    }
}
