/*
 * Stand-ins for the app's web hosts, served by one small HTTP server on a free port of 127.0.0.1:
 *   /cm                  CM Manager's API (Cuenta.API), answered by ServidorCM;
 *   /lecturas            the readings upload (Lecturas.URL_SUBIR): takes the gzip JSON package and
 *                        keeps it per stage id, 400 for a body it cannot read;
 *   /anota.apk           the update download (Actualizador.URL_APK): the file in apk,
 *                        404 while there is none;
 *   /teselas/z/x/y.png   OpenStreetMap's tiles (MapaView.URL_TESELAS): a plain PNG tile;
 *   /route/v1/driving/   OSRM's routes (Ruta.URL_RUTAS): a straight route between the two points,
 *                        its line cut into points about every 20 m;
 *   /voz-es.zip          the speech-model download (Vosk.URL_MODELO): one top folder holding
 *                        graph/words.txt with "nota" and the dictionary's words.
 * arrancar starts it with the CM state read from stubs/cm.json and points those fields at it. The
 * co-driver's tablet is Tableta.
 */
package com.drasator.cmanota;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class Suplentes {
    static HttpServer servidor;
    static ServidorCM cm;
    /** Paquetes de lecturas recibidos, por id del tramo. */
    static final Map<String, JSONObject> lecturas = new ConcurrentHashMap<>();
    /** El APK que se sirve como actualización; null: no hay. */
    static volatile File apk;

    private Suplentes() {}

    /** Arranca el servidor y apunta la app a él. Devuelve la dirección base (http://127.0.0.1:puerto). */
    static String arrancar() throws Exception {
        cm = new ServidorCM(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/cm.json")), StandardCharsets.UTF_8)));
        lecturas.clear();
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        poner("/cm", Suplentes::cm);
        poner("/lecturas", Suplentes::lecturas);
        poner("/anota.apk", Suplentes::apk);
        poner("/teselas/", Suplentes::tesela);
        poner("/route/v1/driving/", Suplentes::ruta);
        poner("/voz-es.zip", Suplentes::modelo);
        servidor.start();
        String base = "http://127.0.0.1:" + servidor.getAddress().getPort();
        Cuenta.API = base + "/cm";
        Lecturas.URL_SUBIR = base + "/lecturas";
        Actualizador.URL_APK = base + "/anota.apk";
        MapaView.URL_TESELAS = base + "/teselas/";
        Ruta.URL_RUTAS = base + "/route/v1/driving/";
        Vosk.URL_MODELO = base + "/voz-es.zip";
        return base;
    }

    static void parar() { if (servidor != null) servidor.stop(0); servidor = null; }

    private interface Atiende { void en(HttpExchange x) throws Exception; }

    private static void poner(String camino, Atiende h) {
        servidor.createContext(camino, x -> {
            System.out.println("[suplentes] " + x.getRequestMethod() + " " + x.getRequestURI());
            try { h.en(x); } catch (Exception e) { responder(x, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8)); }
        });
    }

    private static void responder(HttpExchange x, int codigo, byte[] cuerpo) throws IOException {
        x.sendResponseHeaders(codigo, cuerpo.length == 0 ? -1 : cuerpo.length);
        x.getResponseBody().write(cuerpo);
        x.close();
    }

    private static void cm(HttpExchange x) throws Exception {
        JSONObject r;
        try {
            JSONObject p = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            r = cm.atender(p);
        } catch (org.json.JSONException e) {
            r = new JSONObject().put("ok", false).put("error", "Petición no válida");
        }
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        responder(x, 200, r.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void lecturas(HttpExchange x) throws IOException {
        try {
            InputStream in = x.getRequestBody();
            if ("gzip".equals(x.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
            JSONObject paquete = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            lecturas.put(paquete.getJSONObject("tramo").getString("id"), paquete);
        } catch (Exception e) {
            responder(x, 400, "no se puede leer".getBytes(StandardCharsets.UTF_8));
            return;
        }
        responder(x, 200, "ok".getBytes(StandardCharsets.UTF_8));
    }

    private static void apk(HttpExchange x) throws IOException {
        File f = apk;
        if (f == null || !f.isFile()) { responder(x, 404, "no hay".getBytes(StandardCharsets.UTF_8)); return; }
        x.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        responder(x, 200, Files.readAllBytes(f.toPath()));
    }

    private static void tesela(HttpExchange x) throws IOException {
        if (!x.getRequestURI().getPath().matches("/teselas/\\d+/\\d+/\\d+\\.png")) { responder(x, 404, new byte[0]); return; }
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 256; i++) for (int j = 0; j < 256; j++) img.setRGB(i, j, 0xE8E4DC);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        x.getResponseHeaders().set("Content-Type", "image/png");
        responder(x, 200, png.toByteArray());
    }

    /** {lonA},{latA};{lonB},{latB}: una ruta en línea recta, a 50 km/h, con su salida y su llegada;
     *  la línea lleva un punto cada 20 m o así, como la polilínea densa de OSRM. */
    private static void ruta(HttpExchange x) throws Exception {
        String[] p = x.getRequestURI().getPath().substring("/route/v1/driving/".length()).split("[,;]");
        double lonA, latA, lonB, latB;
        try {
            lonA = Double.parseDouble(p[0]); latA = Double.parseDouble(p[1]);
            lonB = Double.parseDouble(p[2]); latB = Double.parseDouble(p[3]);
        } catch (RuntimeException e) { responder(x, 400, new byte[0]); return; }
        double f1 = Math.toRadians(latA), f2 = Math.toRadians(latB);
        double s = Math.pow(Math.sin((f2 - f1) / 2), 2)
                + Math.cos(f1) * Math.cos(f2) * Math.pow(Math.sin(Math.toRadians(lonB - lonA) / 2), 2);
        double metros = 2 * 6371000 * Math.asin(Math.sqrt(s)), segundos = metros / (50 / 3.6);
        JSONArray a = new JSONArray().put(lonA).put(latA), b = new JSONArray().put(lonB).put(latB), linea = new JSONArray();
        int trozos = Math.max(1, (int) Math.round(metros / 20));
        for (int i = 0; i <= trozos; i++)
            linea.put(new JSONArray().put(lonA + (lonB - lonA) * i / trozos).put(latA + (latB - latA) * i / trozos));
        JSONArray pasos = new JSONArray()
                .put(new JSONObject().put("distance", metros).put("name", "")
                        .put("maneuver", new JSONObject().put("type", "depart").put("modifier", "straight").put("location", a)))
                .put(new JSONObject().put("distance", 0).put("name", "")
                        .put("maneuver", new JSONObject().put("type", "arrive").put("modifier", "straight").put("location", b)));
        JSONObject ruta = new JSONObject().put("distance", metros).put("duration", segundos)
                .put("geometry", new JSONObject().put("coordinates", linea))
                .put("legs", new JSONArray().put(new JSONObject().put("steps", pasos)));
        x.getResponseHeaders().set("Content-Type", "application/json");
        responder(x, 200, new JSONObject().put("routes", new JSONArray().put(ruta)).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void modelo(HttpExchange x) throws IOException {
        Set<String> palabras = new LinkedHashSet<>();
        palabras.add("nota");
        for (String d : Ajustes.DICCIONARIO.split(";"))
            for (String w : d.split("\\|")[0].toLowerCase(Locale.ROOT).split(" ")) palabras.add(w);
        StringBuilder txt = new StringBuilder();
        int id = 0;
        for (String w : palabras) txt.append(w).append(' ').append(++id).append('\n');
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("vosk-model-small-es-0.42/graph/words.txt"));
            z.write(txt.toString().getBytes(StandardCharsets.UTF_8));
        }
        x.getResponseHeaders().set("Content-Type", "application/zip");
        responder(x, 200, zip.toByteArray());
    }
}
