/*
 * Tests Enlace, which sends a tramo and its notes to a tablet over Wi-Fi Direct. Tableta listens
 * on Enlace.PUERTO and records each message it receives. Enlace keeps static state, so limpio
 * resets it before every test. The test queues a tramo and three notes while unlinked, pairs
 * through the settings dialog, simulates service discovery and group formation, and waits for the
 * messages in order. A later note then goes out directly.
 */
package com.drasator.cmanota;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.view.View;

import java.net.InetAddress;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EnlaceTest {
    private final Context c = RuntimeEnvironment.getApplication();
    private Tableta tableta;

    /** Enlace es estático: cada prueba lo prepara de nuevo con su propia aplicación y sin cola. */
    static void limpio() {
        Enlace.desconectar();
        ReflectionHelpers.setStaticField(Enlace.class, "appCtx", null);
        ReflectionHelpers.<java.util.List<?>>getStaticField(Enlace.class, "cola").clear();
        Enlace.pausado = false;
    }

    /** El sistema avisa de que el grupo WiFi directa está hecho, con la tablet (127.0.0.1) de dueña. */
    private static void grupoHecho(Context c) throws Exception {
        // The group owner is the loopback address, so Enlace connects to the local Tableta.
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        // The info is attached to Enlace's own channel "ch", read by reflection, and the broadcast
        // then reports the connection change.
        shadowOf(c.getSystemService(WifiP2pManager.class))
                .setConnectionInfo(ReflectionHelpers.getStaticField(Enlace.class, "ch"), info);
        c.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
    }

    /**
     * Tableta listens before anything runs; afterwards Enlace disconnects before Tableta closes.
     */
    @Before public void antes() throws Exception { limpio(); tableta = new Tableta(Enlace.PUERTO); }
    @After public void despues() throws Exception { Enlace.desconectar(); tableta.cerrar(); }

    private static JSONObject nota(int n) throws Exception {
        return new JSONObject().put("n", n).put("km", n / 10.0).put("lado", "IZQ").put("grado", "3");
    }

    /** Lo que GrabarActivity manda sin enlace espera; se toca la tablet que aparece en «Unir con
     *  copiloto» y, hecho el grupo, lo recibe todo en orden. */
    @Test
    public void laTabletQueApareceSeEligeYRecibeEnOrdenLasNotasGuardadasSinEnlace() throws Exception {
        // Sent before any link exists, so these four messages must wait in Enlace's queue.
        Enlace.enviarTramo(Almacen.nuevo("r12_34", "TC1 Carballiño", "Rally de Ourense", 12, 34, 12.34), 1);
        for (int n = 1; n <= 3; n++) Enlace.enviarNota("r12_34", 1, nota(n));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.BLUETOOTH_CONNECT);
        Activity a = Robolectric.setupActivity(MainActivity.class);
        PantallasTest.tocar(a.getWindow().getDecorView(), "Ajustes");
        PantallasTest.tocar(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Unir con copiloto");
        View dialogo = Manos.dialogo("Unir con copiloto").getWindow().getDecorView();
        WifiP2pDevice tablet = new WifiP2pDevice();
        tablet.deviceAddress = "02:00:00:00:00:01";
        // Calls the DNS-SD listener that Enlace set on its channel, as if a device advertising
        // Enlace.SERVICIO had been found, so its name appears in the dialog.
        ReflectionHelpers.<WifiP2pManager.DnsSdServiceResponseListener>getField(
                ReflectionHelpers.getStaticField(Enlace.class, "ch"), "mDnsSdServRspListener")
                .onDnsSdServiceAvailable("Tablet de Marc", Enlace.SERVICIO + ".local.", tablet);
        PantallasTest.tocar(dialogo, "Tablet de Marc");
        // The "Uniendo" dialog shows the tap started a connection before the group is reported.
        Manos.dialogo("Uniendo");
        grupoHecho(c);
        // Five messages: "hola", the tramo, and the three queued notes; Espera.hasta idles the
        // main looper while polling, for up to 10 s.
        Espera.hasta(() -> tableta.recibidas.size() >= 5);
        assertEquals("hola", new JSONObject(tableta.recibidas.get(0)).getString("t"));
        assertEquals("r12_34", new JSONObject(tableta.recibidas.get(1)).getJSONObject("tramo").getString("id"));
        // Notes sit at indexes 2 to 4, after "hola" and the tramo, which is why the index is n +
        // 1.
        for (int n = 1; n <= 3; n++)
            assertEquals(n, new JSONObject(tableta.recibidas.get(n + 1)).getJSONObject("nota").getInt("n"));
        // Ya unidos, la siguiente va directa.
        Enlace.enviarNota("r12_34", 1, nota(4));
        Espera.hasta(() -> tableta.recibidas.size() >= 6);
        assertEquals(4, new JSONObject(tableta.recibidas.get(5)).getJSONObject("nota").getInt("n"));
        // Enlace remembers the advertised name of the tablet it joined.
        assertEquals("Tablet de Marc", Enlace.tabletNombre(c));
    }
}
