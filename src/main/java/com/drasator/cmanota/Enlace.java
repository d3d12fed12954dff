/*
 * Keeps one link at a time to a co-driver tablet over Wi-Fi Direct or Bluetooth. It sends stage
 * and note messages as newline-delimited JSON and receives annotations back. Everything is static:
 * empezarBusqueda or conectar post timed attempts on a main-thread Handler, and several transports
 * race to link: a P2P connect, joining a saved group by name and passphrase, a system network
 * request, and outgoing and incoming RFCOMM. Whichever reaches usar first sets salida and wins.
 * While there is no link, outgoing lines wait in a capped queue saved in SharedPreferences and are
 * flushed at the next handshake. caido resets the shared state and schedules the next search or
 * retry, while parar cancels everything and sets pausado so nothing new starts.
 */
package com.drasator.cmanota;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Enlace 1:1 con el copiloto por WiFi directa o Bluetooth: manda el tramo y
 * las notas y recibe los apuntes.
 */
final class Enlace {

    /**
     * Receives snapshots of the devices seen, keyed by display label with the device address as
     * value; each call gets a fresh copy made by verVistas.
     */
    interface AlBuscar {
        void encontrado(Map<String, String> dispositivos);
    }

    /**
     * Both callbacks run on the main thread because they are always posted through H.
     */
    interface Oyente {
        void apunte(JSONObject msg);
        void estado();
    }

    /** Búsqueda y reintentos parados. */
    static volatile boolean pausado;

    /** Hay una petición de red a la tablet en curso. */
    static volatile boolean redPendiente;

    /** La búsqueda acaba a los 30 s. */
    private static long inicioBusqueda;
    /**
     * Peer-change receiver registered by buscar; kept so the next search or parar can unregister
     * it before another is registered.
     */
    private static BroadcastReceiver pares;
    /**
     * Optional second listener that also receives every device snapshot, unless it is the same
     * listener already passed to buscar.
     */
    static AlBuscar pantalla;

    /** Fracción de la búsqueda que queda (de 1 a 0). */
    static float queda() {
        if (pausado || unido) return 0f;
        long pasado = System.currentTimeMillis() - inicioBusqueda;
        // Example: 12000 ms after the search started, 1 - 12000/30000 gives 0.6; past 30 s, or if
        // the clock goes back, the value is clamped to the 0 to 1 range.
        return Math.max(0f, Math.min(1f, 1f - pasado / (float) VENTANA));
    }

    /**
     * Does not look at the timer; finBusqueda ends the search by calling parar, which sets
     * pausado.
     */
    static boolean buscando() {
        return !pausado && !unido;
    }

    static void empezarBusqueda(Context ctx) {
        // preparar must run first so appCtx, pm and ch exist before anything below uses them.
        preparar(ctx);
        // Removing the pending FIN restarts the 30 s window instead of letting an earlier search
        // end this one early.
        H.removeCallbacks(FIN);
        pausado = false;
        inicioBusqueda = System.currentTimeMillis();
        redFallo = false;
        // Clears the devices seen in the previous search; buscar keeps adding to this shared map.
        ultimas.clear();
        estado = "Buscando dispositivos";
        avisar();
        H.postDelayed(FIN, VENTANA);
        // With a saved tablet the known address or network is tried directly; otherwise the first
        // device announcing the service is picked and saved.
        if (hayTablet(ctx)) conectar(ctx);
        else buscarSola(ctx);
    }

    /** A los 30 s se para, salvo que aún se espere a la red (hasta 60 s). */
    private static void finBusqueda() {
        if (salida != null || pausado) return;
        // While a network request is outstanding, the stop is re-checked every 2 s, up to 60 s
        // after the search began, matching the 60000 ms timeout given to requestNetwork.
        if (redPendiente && System.currentTimeMillis() - inicioBusqueda < 60000) {
            H.postDelayed(FIN, 2000);
            return;
        }
        parar();
    }

    static void parar() {
        // Set first so every delayed attempt and worker thread that checks it gives up.
        pausado = true;
        conectando = false;
        // Passing null removes every pending Runnable on H, including FIN, retries and delayed
        // Bluetooth attempts.
        H.removeCallbacksAndMessages(null);
        try {
            if (redCb != null && appCtx != null) {
                ((ConnectivityManager) appCtx.getSystemService(Context.CONNECTIVITY_SERVICE))
                        .unregisterNetworkCallback(redCb);
            }
        } catch (Exception ignored) {}
        redCb = null;
        redPendiente = false;
        try {
            if (pm != null) {
                pm.stopPeerDiscovery(ch, null);
                pm.clearServiceRequests(ch, null);
                // An established Wi-Fi Direct link is left alone; only a pending connection is
                // cancelled.
                if (salida == null) pm.cancelConnect(ch, null);
            }
            if (pares != null) {
                appCtx.unregisterReceiver(pares);
                pares = null;
            }
        } catch (Exception ignored) {}
        // With a live link the status text is kept, since parar only stops searching.
        if (salida == null) estado = "Sin conexión";
        avisar();
    }

    static void desconectar() {
        parar();
        // Closing runs on its own thread so a slow close does not block the caller; the reader
        // that then fails calls caido, which only updates state because pausado is set.
        Closeable a = actual;
        actual = null;
        if (a != null) new Thread(() -> {
            try { a.close(); } catch (Exception ignored) {}
        }).start();
        salida = null;
        unido = false;
        estado = "Sin conexión";
        avisar();
    }

    /** Sin tablet guardada, busca y se queda con la primera que anuncia el servicio. */
    private static void buscarSola(Context ctx) {
        // Stops rescheduling itself once paused, linked, or once a tablet has been saved, for
        // example by elegirWifi below.
        if (pausado || salida != null || hayTablet(ctx)) return;
        try {
            buscar(ctx, vistas -> {
                // Re-checked because results arrive later, after parar or a manual choice may have
                // happened.
                if (pausado || hayTablet(appCtx)) return;
                for (Map.Entry<String, String> e : vistas.entrySet()) {
                    // Las entradas con 📶 son pares WiFi sin el servicio.
                    if (e.getKey().startsWith("\uD83D\uDCF6")) continue;
                    // The first service entry wins; elegirWifi saves it and calls conectar, so
                    // later rounds stop at the hayTablet check.
                    elegirWifi(appCtx, e.getKey(), e.getValue());
                    return;
                }
            });
        } catch (Exception ignored) {}
        // Repeats every espera() ms, 10 s, until one of the checks above stops it.
        H.postDelayed(() -> buscarSola(appCtx), espera());
    }

    /** UUID fijo que identifica CM Anota entre el mando y el copiloto. */
    static final UUID BT_UUID = UUID.fromString("6f3c2a10-8e2b-4c1e-9a7d-0c6d1a4b5e70");

    /**
     * DNS-SD service type prefix matched against discovered records in buscar.
     */
    static final String SERVICIO = "_cmcopiloto._tcp";
    /**
     * TCP port used both for the group owner address and for the fixed address in abrirRed.
     */
    static final int PUERTO = 48700;
    /** Duración de la búsqueda. */
    static final long VENTANA = 30000;

    /**
     * All timers and listener callbacks run on the main looper.
     */
    private static final Handler H = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single instance so removeCallbacks(FIN) can cancel exactly this Runnable.
     */
    private static final Runnable FIN = Enlace::finBusqueda;
    /**
     * encolar drops the oldest lines beyond this count.
     */
    private static final int MAX_COLA = 3000;
    /**
     * Pending outgoing lines, guarded by their own monitor; usar publishes salida under that same
     * monitor, so enviar never writes ahead of older queued lines.
     */
    private static final List<String> cola = new ArrayList<>();

    /**
     * Set once by preparar; a non-null value means the threads and receivers already exist.
     */
    private static Context appCtx;
    private static WifiP2pManager pm;
    private static WifiP2pManager.Channel ch;
    private static Oyente oyente;
    /**
     * Status text shown by the listener; volatile because worker threads update it.
     */
    static volatile String estado = "Sin copiloto";

    /**
     * Non-null only after usar has flushed the queue; it is the test for "linked" used throughout
     * the class.
     */
    private static volatile OutputStream salida;
    /**
     * Prevents overlapping conectar rounds; cleared by the 20 s timer, by usar and by caido.
     */
    private static volatile boolean conectando;
    /** Entramos desde el QR: además de unirse al grupo se pide la red. */
    private static volatile boolean desdeQr;

    /**
     * Start time of the write in progress, 0 when idle; read by vigilarEscritura.
     */
    private static volatile long escribiendoDesde;
    /**
     * Socket currently in use; cortar and desconectar close it to break the reader loop.
     */
    private static volatile Closeable actual;
    /**
     * Devices seen, label to address, in arrival order; synchronized because it is shared between
     * the search callbacks and callers outside the class.
     */
    static final Map<String, String> ultimas = Collections.synchronizedMap(new LinkedHashMap<>());

    private Enlace() {}

    private static SharedPreferences prefs(Context ctx) {
        // All link settings and the saved queue live in one private preferences file.
        return ctx.getApplicationContext().getSharedPreferences("cmanota_enlace", Context.MODE_PRIVATE);
    }

    static String tabletNombre(Context ctx) {
        // Sin nombre de WiFi ni de red, el de la tablet elegida por Bluetooth.
        return prefs(ctx).getString("nombre", prefs(ctx).getString("bt_nombre", ""));
    }

    /** True si sabemos cuál es la tablet del copiloto. */
    static boolean hayTablet(Context ctx) {
        // Any one of a saved Wi-Fi Direct address, Bluetooth address or network name counts as a
        // known tablet.
        return !prefs(ctx).getString("wifi", "").isEmpty()
                || !prefs(ctx).getString("bt", "").isEmpty()
                || !prefs(ctx).getString("red_s", "").isEmpty();
    }

    /**
     * True from the start of usar until caido; unlike salida, it is already set during the
     * handshake and queue flush.
     */
    static volatile boolean unido;

    /**
     * Set when the network request fails, keeping conectar off the group-join path until it is
     * cleared again.
     */
    private static volatile boolean redFallo;

    static void oyente(Oyente o) {
        oyente = o;
    }

    private static void avisar() {
        // Posted so the listener always runs on the main thread, even when avisar is called from a
        // worker.
        H.post(() -> {
            Oyente o = oyente;
            if (o != null) o.estado();
        });
    }

    static void quitarOyente(Oyente o) {
        // Clears only if the caller is still registered, so an older listener cannot remove a
        // newer one.
        if (oyente == o) oyente = null;
    }

    private static void preparar(Context ctx) {
        // Runs once per process; later calls return immediately.
        if (appCtx != null) return;
        appCtx = ctx.getApplicationContext();
        // Restores lines left unsent in a previous run before anything new can be queued.
        cargarCola();
        // Incoming Bluetooth listener and write watchdog; both loop for the life of the process.
        new Thread(Enlace::escucharTablet, "espera-tablet").start();
        new Thread(Enlace::vigilarEscritura, "enlace-vigia").start();
        try {
            pm = (WifiP2pManager) appCtx.getSystemService(Context.WIFI_P2P_SERVICE);
            ch = pm.initialize(appCtx, Looper.getMainLooper(), null);
            IntentFilter f = new IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            appCtx.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                    // On any P2P connection change, if a group formed with this device as client
                    // and no link exists, opens TCP to the group owner; compareAndSet allows only
                    // one opening thread at a time.
                    pm.requestConnectionInfo(ch, info -> {
                        if (info != null && info.groupFormed && !info.isGroupOwner
                                && info.groupOwnerAddress != null && salida == null
                                && abriendoWifi.compareAndSet(false, true))
                            abrirWifi(info.groupOwnerAddress);
                    });
                }
            }, f);
        } catch (Exception ignored) {}
    }

    /** Pasa una copia de lo visto al que busca y a la pantalla. */
    private static void verVistas(AlBuscar al, Map<String, String> vistas) {
        // One copy is shared by both listeners, so neither sees later changes to the live map.
        Map<String, String> copia = new LinkedHashMap<>(vistas);
        al.encontrado(copia);
        AlBuscar p = pantalla;
        // Avoids delivering twice when the screen is itself the searcher.
        if (p != null && p != al) p.encontrado(copia);
    }

    static void buscar(Context ctx, AlBuscar al) {
        preparar(ctx);
        if (pausado) return;
        // Results accumulate in the shared ultimas map, which only empezarBusqueda clears.
        Map<String, String> vistas = ultimas;
        try {
            pm.setDnsSdResponseListeners(ch, (inst, tipo, dev) -> {
                if (tipo != null && tipo.startsWith(SERVICIO)) {
                    // A device announced again under a new instance name replaces its old entry,
                    // matched by address ignoring case.
                    vistas.values().removeIf(m -> m.equalsIgnoreCase(dev.deviceAddress));
                    vistas.put(inst, dev.deviceAddress);
                    verVistas(al, vistas);
                }
            }, null);
            // Unregisters the previous search's receiver so only one is active.
            if (pares != null) try { appCtx.unregisterReceiver(pares); } catch (Exception ignored) {}
            pares = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                    pm.requestPeers(ch, peers -> {
                        if (peers == null) return;
                        for (WifiP2pDevice d : peers.getDeviceList()) {
                            // Nameless peers are labelled with their address; peers already
                            // present, for example as a service entry, are skipped, so a plain
                            // peer label never replaces a service entry.
                            String etiqueta = "\uD83D\uDCF6 " + ((d.deviceName == null || d.deviceName.isEmpty())
                                    ? d.deviceAddress : d.deviceName);
                            boolean yaIncluido = false;
                            for (String m : vistas.values())
                                if (m.equalsIgnoreCase(d.deviceAddress)) { yaIncluido = true; break; }
                            if (yaIncluido) continue;
                            vistas.put(etiqueta, d.deviceAddress);
                        }
                        verVistas(al, vistas);
                    });
                }
            };
            appCtx.registerReceiver(pares, new IntentFilter(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
            // Peer discovery starts now; the service request follows after 1.5 s.
            pm.discoverPeers(ch, null);
            // Descubrimiento de servicios, tras un breve margen.
            H.postDelayed(() -> {
                try {
                    // Clearing first avoids stacking requests from repeated searches.
                    pm.clearServiceRequests(ch, null);
                    pm.addServiceRequest(ch, WifiP2pDnsSdServiceRequest.newInstance(), null);
                    pm.discoverServices(ch, null);
                } catch (Exception ignored) {}
            }, 1500);
        } catch (Exception e) {
            // If Wi-Fi Direct fails here, the caller still gets what was seen so far.
            verVistas(al, vistas);
        }
    }

    /** Dispositivos vinculados por Bluetooth, de nombre a dirección. */
    static Map<String, String> bluetooth(Context ctx) {
        Map<String, String> mapa = new LinkedHashMap<>();
        try {
            BluetoothAdapter ba = ((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            // Names are the keys, so of two bonded devices with the same name only the later one
            // is kept; a missing adapter yields an empty map.
            for (BluetoothDevice d : ba.getBondedDevices()) mapa.put(d.getName(), d.getAddress());
        } catch (Exception ignored) {}
        return mapa;
    }

    static void elegirWifi(Context ctx, String nombre, String mac) {
        // Saving before conectar makes hayTablet true, which conectar requires; the "nombre" key
        // is shared with elegirRed.
        prefs(ctx).edit().putString("wifi", mac).putString("nombre", nombre).apply();
        conectar(ctx);
    }

    static void elegirBluetooth(Context ctx, String nombre, String mac) {
        // The Bluetooth name has its own key, so tabletNombre keeps the Wi-Fi or network name.
        prefs(ctx).edit().putString("bt", mac).putString("bt_nombre", nombre).apply();
        conectar(ctx);
    }

    /** Guarda la red de la tablet y se une a ella. */
    static void elegirRed(Context ctx, String nombre, String ssid, String clave) {
        // red_ok starts false and is set true only once a TCP link over this network succeeds.
        prefs(ctx).edit()
                .putString("red_s", ssid).putString("red_p", clave).putString("nombre", nombre)
                .putBoolean("red_ok", false).apply();
        // Clears leftover state from earlier attempts so conectar is not blocked and takes the
        // group-join path.
        conectando = false;
        redFallo = false;
        redPendiente = false;
        // Arms the one-time fallback to requestNetwork inside conectar.
        desdeQr = true;
        conectar(ctx);
    }

    static void conectar(Context ctx) {
        preparar(ctx);
        // Calls while paused, linked, already trying or with nothing saved only refresh the
        // listener.
        if (pausado || salida != null || conectando || !hayTablet(ctx)) { avisar(); return; }
        conectando = true;
        estado = "Uniendo con el copiloto…";
        avisar();
        String red = prefs(ctx).getString("red_s", "");
        // The network path needs API 29 for the group builder and network specifier; after a
        // failed request it falls through to the saved address path.
        if (!red.isEmpty() && Build.VERSION.SDK_INT >= 29 && !redFallo) {
            unirseGrupo(red, prefs(ctx).getString("red_p", ""));
            if (desdeQr) {
                // Desde el QR, una sola vez: si no hay enlace, se pide la red al sistema.
                desdeQr = false;
                // Twelve seconds after joining, if still unlinked and no request is pending, asks
                // the system for the network itself.
                H.postDelayed(() -> {
                    if (salida == null && !pausado && !redPendiente)
                        abrirRed(red, prefs(appCtx).getString("red_p", ""));
                }, 12000);
            }
            // Sin enlace todavía, se prueba el Bluetooth.
            H.postDelayed(() -> { if (salida == null && !pausado) abrirBluetooth(); }, 12000);
            // Ends this round after 20 s; a new round starts 10 s later unless linked, paused or a
            // network request is pending, whose callbacks then drive the next step.
            H.postDelayed(() -> {
                conectando = false;
                if (salida == null && !pausado && !redPendiente) {
                    estado = "Buscando dispositivos";
                    avisar();
                    H.postDelayed(() -> conectar(appCtx), espera());
                }
            }, 20000);
            return;
        }
        String mac = prefs(ctx).getString("wifi", "");
        if (!mac.isEmpty()) {
            try {
                WifiP2pConfig cfg = new WifiP2pConfig();
                cfg.deviceAddress = mac;
                cfg.wps.setup = WpsInfo.PBC;
                // Intent 0 asks to be the client, so the tablet becomes group owner and the
                // receiver in preparar opens TCP to it.
                cfg.groupOwnerIntent = 0;
                pm.connect(ch, cfg, null);
            } catch (Exception ignored) {}
        }
        // Con WiFi guardada, el Bluetooth se prueba a los 10 s; si no, enseguida.
        H.postDelayed(() -> { if (salida == null && !pausado) abrirBluetooth(); }, mac.isEmpty() ? 0 : 10000);
        // Sin enlace en 20 s, se reintenta.
        H.postDelayed(() -> {
            // Unlike the network path, this retry does not wait for a pending network request.
            conectando = false;
            if (salida == null && !pausado) {
                estado = "Buscando dispositivos";
                avisar();
                H.postDelayed(() -> conectar(appCtx), espera());
            }
        }, 20000);
    }

    /**
     * True from the moment the connection receiver decides to open a socket until abrirWifi's
     * thread ends, so repeated broadcasts do not open parallel sockets.
     */
    private static final AtomicBoolean abriendoWifi = new AtomicBoolean();
    /**
     * Current network request callback; parar and abrirRed unregister it before replacing it.
     */
    private static ConnectivityManager.NetworkCallback redCb;

    /** Se une al grupo WiFi directa con nombre y clave (Android 10 o más). */
    private static void unirseGrupo(String ssid, String clave) {
        // A null passphrase or one under 8 characters is skipped without notice, leaving the later
        // timers to try other paths.
        if (Build.VERSION.SDK_INT < 29 || pm == null || clave == null || clave.length() < 8) return;
        try {
            WifiP2pConfig cfg = new WifiP2pConfig.Builder()
                    .setNetworkName(ssid).setPassphrase(clave).enablePersistentMode(false).build();
            pm.connect(ch, cfg, null);
        } catch (Exception ignored) {}
    }

    /** Se une a la red de la tablet y por ella abre el TCP. */
    private static void abrirRed(String ssid, String clave) {
        if (Build.VERSION.SDK_INT < 29) return;
        try {
            ConnectivityManager cm = (ConnectivityManager) appCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (redCb != null) {
                try { cm.unregisterNetworkCallback(redCb); } catch (Exception ignored) {}
                redCb = null;
            }
            WifiNetworkSpecifier.Builder b = new WifiNetworkSpecifier.Builder().setSsid(ssid);
            // Without a passphrase the specifier asks for an open network.
            if (clave != null && !clave.isEmpty()) b.setWpa2Passphrase(clave);
            NetworkRequest req = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(b.build())
                    .build();
            redCb = new ConnectivityManager.NetworkCallback() {
                // Prevents a second onAvailable for the same request from starting another socket
                // thread.
                private volatile boolean usando;

                @Override
                public void onAvailable(Network net) {
                    // The request has resolved, so finBusqueda no longer extends the search.
                    redPendiente = false;
                    if (salida != null || usando) return;
                    usando = true;
                    // Captured so the thread can later unregister exactly this callback.
                    final ConnectivityManager.NetworkCallback esta = this;
                    new Thread(() -> {
                        Socket s = null;
                        // Hasta seis intentos de abrir el TCP con el dueño del grupo.
                        for (int i = 0; i < 6 && s == null && !pausado; i++) {
                            try {
                                // Created through the network's factory so the socket is bound to
                                // the requested Wi-Fi network. Six tries with a 5 s connect
                                // timeout and a 1.5 s pause after each failure take about 39 s at
                                // most.
                                Socket cand = net.getSocketFactory().createSocket();
                                cand.connect(new InetSocketAddress(InetAddress.getByName("192.168.49.1"), PUERTO), 5000);
                                s = cand;
                            } catch (Exception intento) {
                                try { Thread.sleep(1500); } catch (InterruptedException ignored) {}
                            }
                        }
                        boolean usado = false;
                        try {
                            if (s != null) {
                                // A pause during the attempts closes the socket without using it.
                                if (!pausado) {
                                    usado = true;
                                    actual = s;
                                    // Marks the saved network as having worked.
                                    prefs(appCtx).edit().putBoolean("red_ok", true).apply();
                                    // Blocks until the link ends.
                                    usar(s.getInputStream(), s.getOutputStream(), "WiFi directa");
                                }
                                s.close();
                            }
                        } catch (Exception ignored) {
                            // A link that ends with an error still frees its socket.
                            try { s.close(); } catch (Exception e) {}
                        }
                        usando = false;
                        // Releasing the request lets the system drop the network once the link is
                        // over.
                        soltarRed(esta);
                        // Reports the loss when this socket was the link, or when no link exists
                        // so retries go on; if another transport won meanwhile, nothing is
                        // reported.
                        if (usado || salida == null) {
                            final Closeable cerrado = s;
                            H.post(() -> caido(cerrado));
                        }
                    }, "enlace-red").start();
                }

                @Override
                public void onUnavailable() {
                    redPendiente = false;
                    // Clears the field only if a newer request has not replaced it.
                    if (redCb == this) redCb = null;
                    // Keeps conectar off the network path until the delayed retry below clears the
                    // flag and runs the full sequence again.
                    redFallo = true;
                    if (!pausado && salida == null) {
                        estado = "Buscando dispositivos";
                        avisar();
                        H.postDelayed(() -> {
                            redFallo = false;
                            conectando = false;
                            conectar(appCtx);
                        }, espera());
                    }
                }
            };
            // Set before requestNetwork so finBusqueda extends the search; after 60 s without a
            // network, onUnavailable runs.
            redPendiente = true;
            cm.requestNetwork(req, redCb, 60000);
        } catch (Exception e) {
            // A failure building or submitting the request is only shown as status; redFallo keeps
            // the next conectar off this path.
            redPendiente = false;
            redFallo = true;
            estado = "No se puede unir a la red de la tablet";
            avisar();
        }
    }

    /** Suelta la petición de red. */
    private static void soltarRed(ConnectivityManager.NetworkCallback cb) {
        try {
            ((ConnectivityManager) appCtx.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .unregisterNetworkCallback(cb);
        } catch (Exception ignored) {}
        // Clears the field only if it still holds this callback.
        if (redCb == cb) redCb = null;
    }

    /** Abre el TCP con el dueño del grupo WiFi directa. */
    private static void abrirWifi(InetAddress direccion) {
        new Thread(() -> {
            // Created outside the try so caido can compare it with actual even when connecting
            // fails.
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(direccion, PUERTO), 6000);
                // Another transport may have linked while this one was connecting; the late socket
                // is dropped.
                if (pausado || salida != null) {
                    s.close();
                    return;
                }
                actual = s;
                usar(s.getInputStream(), s.getOutputStream(), "WiFi directa");
                s.close();
            } catch (Exception ignored) {
                // A failed connect or a link that ends with an error still frees its socket.
                try { s.close(); } catch (Exception e) {}
            } finally {
                // Released before caido so a new connection broadcast can open another socket.
                abriendoWifi.set(false);
            }
            // Runs after every ending, failure included; caido ignores it while another socket
            // holds the link.
            caido(s);
        }, "enlace-wifi").start();
    }

    /** Conecta por RFCOMM con la tablet guardada. */
    private static void abrirBluetooth() {
        String mac = prefs(appCtx).getString("bt", "");
        // Only tried when a Bluetooth address has been saved.
        if (mac.isEmpty()) return;
        new Thread(() -> {
            BluetoothSocket s = null;
            try {
                BluetoothAdapter ba = ((BluetoothManager) appCtx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                BluetoothDevice dev = ba.getRemoteDevice(mac);
                // Uses the same UUID this class listens with in escucharTablet.
                s = dev.createRfcommSocketToServiceRecord(BT_UUID);
                s.connect();
                if (pausado || salida != null) { s.close(); return; }
                actual = s;
                usar(s.getInputStream(), s.getOutputStream(), "Bluetooth");
                s.close();
            } catch (Exception ignored) {
                // A failed connect or a link that ends with an error still frees its socket.
                if (s != null) try { s.close(); } catch (Exception e) {}
            }
            // s is still null if the adapter or device lookup failed; caido then acts only when
            // there is no link.
            caido(s);
        }, "enlace-bt").start();
    }

    /** Escucha al copiloto por RFCOMM para las conexiones de entrada. */
    private static void escucharTablet() {
        for (;;) {
            try {
                BluetoothAdapter ba = ((BluetoothManager) appCtx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                // Polls every 10 s while Bluetooth is off or a link exists, instead of holding a
                // listening socket.
                if (ba == null || !ba.isEnabled() || salida != null) {
                    Thread.sleep(10000);
                    continue;
                }
                // A new server socket each round, closed after one accepted connection, so only
                // one incoming link is handled at a time.
                try (BluetoothServerSocket ss = ba.listenUsingRfcommWithServiceRecord("CM Anota", BT_UUID)) {
                    BluetoothSocket s = ss.accept();
                    // A connection arriving while linked or paused is closed at once.
                    if (salida != null || pausado) { s.close(); continue; }
                    actual = s;
                    try { usar(s.getInputStream(), s.getOutputStream(), "Bluetooth"); } catch (Exception ignored) {}
                    try { s.close(); } catch (Exception ignored) {}
                    // Reports the end of the link; the loop then listens again.
                    caido(s);
                }
            } catch (Exception e) {
                // Any failure waits 10 s before listening again.
                try { Thread.sleep(10000); } catch (Exception ignored) {}
            }
        }
    }

    /** Solo reacciona si el socket caído es el actual o no hay enlace. */
    private static void caido(Closeable sock) {
        // Ignores a late failure from a losing transport while another socket holds the link.
        if (salida != null && actual != sock) return;
        if (actual == sock) actual = null;
        caido();
    }

    private static void caido() {
        // Read before the reset to pick the next step.
        boolean estabaUnido = unido;
        salida = null;
        unido = false;
        conectando = false;
        actual = null;
        estado = pausado ? "Sin conexión" : "Buscando dispositivos";
        avisar();
        // Paused means parar or desconectar stopped things on purpose, so nothing is rescheduled.
        if (pausado) return;
        // Si estaba unido se empieza a buscar de nuevo; si no, se reintenta.
        if (estabaUnido) H.post(() -> empezarBusqueda(appCtx));
        else H.postDelayed(() -> conectar(appCtx), 3000);
    }

    /**
     * Saluda al copiloto, vacía la cola pendiente y queda leyendo sus
     * mensajes hasta que se corta el enlace.
     */
    private static void usar(InputStream in, OutputStream out, String via) throws Exception {
        // Set before salida, so the screen already shows linked while the handshake and queue
        // flush run.
        unido = true;
        conectando = false;
        redFallo = false;
        estado = "Copiloto unido (" + via + ")";
        avisar();
        JSONArray dic = new JSONArray();
        // Only the first element of each dictionary entry is sent.
        for (String[] d : Ajustes.diccionario(appCtx)) dic.put(d[0]);
        // The greeting always goes before any queued line.
        escribirEn(out, new JSONObject().put("t", "hola").put("app", "anota")
                .put("piloto", Cuenta.nombre(appCtx)).put("dic", dic).toString());
        BufferedReader lector = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        boolean verLecturas = false;
        // Drains in batches until the queue is seen empty under its lock; only then is salida
        // published, so a concurrent enviar either queues behind this batch or writes after it,
        // keeping order.
        for (;;) {
            List<String> acumulado;
            synchronized (cola) {
                if (cola.isEmpty()) {
                    salida = out;
                    break;
                }
                acumulado = new ArrayList<>(cola);
                cola.clear();
            }
            try {
                for (String m : acumulado) escribirEn(out, m);
            } catch (Exception e) {
                // The unsent batch goes back at the front, ahead of lines queued meanwhile, and
                // the error ends usar.
                synchronized (cola) { cola.addAll(0, acumulado); } // vuelven a la cola
                guardarCola();
                throw e;
            }
            // Saved after each batch so lines already sent are not loaded again at the next start.
            guardarCola();
        }
        String linea;
        // Reads until the peer closes the stream, cortar closes the socket or a read timeout
        // throws.
        while ((linea = lector.readLine()) != null) {
            JSONObject msg;
            try {
                msg = new JSONObject(linea);
            } catch (Exception ignored) {
                // Lines that are not valid JSON are skipped.
                continue;
            }
            if ("apunte".equals(msg.optString("t"))) {
                // Delivered on the main thread; with no listener the annotation is saved on the
                // background executor instead.
                H.post(() -> {
                    Oyente o = oyente;
                    if (o != null) o.apunte(msg);
                    else FONDO.execute(() -> guardarApunte(appCtx, msg));
                });
                continue;
            }
            // La primera línea sin tipo por un socket TCP activa el plazo de lectura.
            if (verLecturas || !msg.optString("t").isEmpty() || !(actual instanceof Socket)) continue;
            // From then on, 20 s without any line makes readLine throw and ends the link;
            // Bluetooth sockets never get this timeout.
            try { ((Socket) actual).setSoTimeout(20000); } catch (Exception ignored) {}
            verLecturas = true;
        }
    }

    /**
     * One thread, so saved annotations are written one at a time in arrival order.
     */
    private static final ExecutorService FONDO = Executors.newSingleThreadExecutor();

    /**
     * One writer thread keeps enviar and enviarVivo lines in call order.
     */
    private static final ExecutorService ESCRIBE = Executors.newSingleThreadExecutor();

    /**
     * True while a keep-alive is waiting in ESCRIBE.
     */
    private static final AtomicBoolean vivoEsperando = new AtomicBoolean();

    /**
     * Synchronized so lines from the handshake, the queue flush and the writer thread never
     * interleave on the stream.
     */
    private static synchronized void escribirEn(OutputStream out, String linea) throws Exception {
        // Timestamped so the watchdog can spot a stuck write.
        escribiendoDesde = System.currentTimeMillis();
        try {
            out.write((linea + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } finally {
            escribiendoDesde = 0;
        }
    }

    private static void vigilarEscritura() {
        for (;;) {
            try { Thread.sleep(3000); } catch (InterruptedException e) { return; }
            long desde = escribiendoDesde;
            // Checks every 3 s, so a write still running after 10 s is cut between 10 and 13 s
            // after it began.
            if (desde > 0 && System.currentTimeMillis() - desde > 10000) cortar();
        }
    }

    private static void cortar() {
        Closeable a = actual;
        // Closing makes both the blocked write and the reader fail, which leads to caido.
        if (a != null) try { a.close(); } catch (Exception ignored) {}
    }

    static void enviar(JSONObject msg) {
        final String linea = msg.toString();
        ESCRIBE.execute(() -> {
            synchronized (cola) {
                // Check and enqueue share the cola lock, so they cannot interleave with usar's
                // final empty check.
                if (salida == null) { encolar(linea); return; }
            }
            try {
                escribir(linea);
            } catch (Exception e) {
                // The failed line is kept for the next link and the socket is closed so the link
                // is rebuilt.
                encolar(linea);
                cortar();
            }
        });
    }

    /** Como enviar(), pero sin cola: si ya hay uno esperando, este se descarta. */
    static void enviarVivo(JSONObject msg) {
        // Keep-alives are never queued; without a link they are dropped.
        if (salida == null) return;
        if (!vivoEsperando.compareAndSet(false, true)) return;
        final String linea;
        try {
            // put changes the caller's object, adding t set to "vivo".
            linea = msg.put("t", "vivo").toString();
        } catch (Exception e) {
            vivoEsperando.set(false); // sin esto, el flag queda cogido y se descartan todos los siguientes
            return;
        }
        ESCRIBE.execute(() -> {
            vivoEsperando.set(false); // antes de escribir: el siguiente puede encolarse ya
            // A failed keep-alive only cuts the link; the line is not kept.
            try { escribir(linea); } catch (Exception e) { cortar(); }
        });
    }

    private static void escribir(String linea) throws Exception {
        OutputStream out = salida;
        // salida may become null between the caller's check and this write.
        if (out == null) throw new Exception("sin enlace");
        escribirEn(out, linea);
    }

    private static void encolar(String linea) {
        synchronized (cola) {
            // Oldest lines go first: with 3000 queued, adding one removes the first.
            cola.add(linea);
            while (cola.size() > MAX_COLA) cola.remove(0);
        }
        // Every change rewrites the whole queue to preferences.
        guardarCola();
    }

    private static void guardarCola() {
        // Before preparar there is no context to save with.
        if (appCtx == null) return;
        JSONArray a;
        // Copied under the lock, then written outside it.
        synchronized (cola) { a = new JSONArray(cola); }
        prefs(appCtx).edit().putString("cola", a.toString()).apply();
    }

    private static void cargarCola() {
        try {
            // Missing data reads as an empty array; a parse error is ignored, keeping whatever was
            // loaded so far.
            JSONArray a = new JSONArray(prefs(appCtx).getString("cola", "[]"));
            synchronized (cola) {
                for (int i = 0; i < a.length(); i++) cola.add(a.getString(i));
            }
        } catch (Exception ignored) {}
    }

    /** Prepara el sobre del tramo activo para mandarlo al copiloto. */
    static void enviarTramo(JSONObject t, int pasada) {
        try {
            // Only id, name, rally and km are sent; km defaults to 0 when absent or not numeric.
            JSONObject j = new JSONObject()
                    .put("id", t.optString("id"))
                    .put("nombre", t.optString("nombre"))
                    .put("rally", t.optString("rally"))
                    .put("km", t.optDouble("km", 0));
            enviar(new JSONObject().put("t", "tramo").put("tramo", j).put("pasada", pasada));
        } catch (Exception ignored) {}
    }

    /** Manda una nota del tramo al copiloto. */
    static void enviarNota(String id, int pasada, JSONObject nota) {
        try {
            // Re-parsed from its text so the message holds its own copy, unaffected by later edits
            // to the caller's object.
            enviar(new JSONObject().put("t", "nota").put("tramo_id", id)
                    .put("pasada", pasada).put("nota", new JSONObject(nota.toString())));
        } catch (Exception ignored) {}
    }

    /** Guarda el apunte en su tramo sin pasar por la pantalla. */
    static void guardarApunte(Context ctx, JSONObject msg) {
        // Almacen.actualizar gets the stage id from the message and applies the annotation through
        // aplicarEnTramo.
        Almacen.actualizar(ctx, msg.optString("tramo_id"), t -> aplicarEnTramo(t, msg));
    }

    /** Aplica el apunte a su nota (por pasada y número); false si no la encuentra. */
    static boolean aplicarEnTramo(JSONObject t, JSONObject msg) throws Exception {
        JSONArray ps = t.optJSONArray("pasadas");
        // Matches the pass by its "n" against "pasada", then the note by "n"; missing fields read
        // as 0, so they match entries numbered 0.
        for (int i = 0; ps != null && i < ps.length(); i++) {
            JSONObject p = ps.getJSONObject(i);
            if (p.optInt("n") != msg.optInt("pasada")) continue;
            JSONArray ns = p.optJSONArray("notas");
            for (int j = 0; ns != null && j < ns.length(); j++) {
                JSONObject nota = ns.getJSONObject(j);
                if (nota.optInt("n") != msg.optInt("n")) continue;
                aplicar(nota, msg);
                return true;
            }
        }
        // No matching pass or note leaves the stage unchanged.
        return false;
    }

    static void aplicar(JSONObject nota, JSONObject msg) throws Exception {
        // A missing "apunte" sets the field to an empty string.
        nota.put("apunte", msg.optString("apunte"));
        // marca and dibujo are only overwritten when the message carries them.
        if (msg.has("marca")) nota.put("marca", msg.optLong("marca"));
        if (msg.has("dibujo")) nota.put("dibujo", msg.optJSONArray("dibujo"));
        // Si el copiloto cambia el grado, se guarda el del piloto y se rehace el texto.
        if (!msg.optString("grado").isEmpty() && !msg.optString("grado").equals(nota.optString("grado"))) {
            // Example: the pilot wrote grade 3 and the copilot sends 4; grado becomes 4,
            // grado_piloto 3, and texto is rebuilt from the note.
            nota.put("grado_piloto", nota.optString("grado")).put("grado", msg.optString("grado"));
            nota.put("texto", Almacen.texto(nota));
        }
    }

    private static long espera() {
        // Fixed 10 s delay used for every retry and repeated search.
        return 10000;
    }
}
