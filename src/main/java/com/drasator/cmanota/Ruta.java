/*
 * Fetches driving routes from the OSRM route service and turns the JSON reply into Ruta objects,
 * each holding a polyline of [lat,lon] vertices and a flat list of Paso maneuvers. pedir and
 * pedirVarias run the HTTP request on a new thread and pass the body to leer or leerTodas. They
 * then post one callback to the main looper, carrying null or an empty list when the request or
 * parsing throws. The caller then queries a built Ruta with fuera, restante and pisa, which all
 * walk the same puntos list using either a flat metre approximation or Location.distanceBetween.
 * paraMapa serialises that list with cumulative distance.
 */
package com.drasator.cmanota;

import android.location.Location;

import org.json.JSONObject;

/** Ruta conducible pedida a OSRM: trae la polilínea y los pasos con sus indicaciones en español.
 *  La petición va en un hilo secundario y el resultado se entrega en el hilo de la interfaz. */
final class Ruta {

    /** Un paso del itinerario: la maniobra en su punto + lo necesario para contarla en lenguaje natural. */
    static final class Paso {
        /**
         * Filled from maneuver.location, which OSRM gives as [lon,lat]; leer swaps the order when
         * it copies the values.
         */
        double lat, lon;     // dónde ocurre la maniobra
        String tipo, giro;   // tipo y matiz de OSRM (turn, roundabout, arrive…)
        /**
         * org.json optInt yields 0 when a step has no exit, and texto then says just "salida" with
         * no ordinal.
         */
        int salida;          // nº de salida en rotonda
        String calle;        // nombre de la vía del paso
        double metros;       // metros del paso

        /** La indicación en español ("Gira a la derecha por la C-58"). */
        String texto() {
            // Delegates to the static texto so that all wording lives in one switch.
            return Ruta.texto(this);
        }
    }

    /** Una ruta conducible completa entre dos puntos. */
    Ruta() {
    }

    /**
     * Vertices in the order OSRM returns them; every distance method below walks consecutive
     * pairs, so fewer than two points means there are no segments.
     */
    final java.util.List<double[]> puntos = new java.util.ArrayList<>(); // [lat,lon]
    final java.util.List<Paso> pasos = new java.util.ArrayList<>();
    /**
     * Read from the route's distance and duration; org.json optDouble leaves NaN if a field is
     * missing.
     */
    double metros, segundos;

    /** Metros de esta ruta que pasan a menos de 30 m de «otraRuta», sin contar los puntos a menos
     *  de 200 m del punto dado. */
    double pisa(java.util.List<double[]> otraRuta, double latPunto, double lonPunto) {
        // Each segment a→b is counted whole or not at all, and only its start vertex a decides;
        // the last vertex never starts a segment.
        double total = 0;
        for (int i = 0; i + 1 < puntos.size(); i++) {
            double[] a = puntos.get(i), b = puntos.get(i + 1);
            float[] distancia = new float[1];
            // distanceBetween writes metres into distancia[0]; the same array is reused below for
            // the segment length.
            Location.distanceBetween(a[0], a[1], latPunto, lonPunto, distancia);
            // Example: a segment starting 150 m from the given point is skipped even if it runs
            // along otraRuta.
            if (distancia[0] < 200) continue;       // cerca del punto dado no se cuenta
            if (cerca(otraRuta, a[0], a[1], 30)) {  // a menos de 30 m de la otra
                Location.distanceBetween(a[0], a[1], b[0], b[1], distancia);
                total += distancia[0];
            }
        }
        return total;
    }

    /** Si algún punto de «ruta» queda a menos de «metros» (aprox.) del punto dado. */
    private static boolean cerca(java.util.List<double[]> ruta, double lat, double lon, double metros) {
        // Flat approximation: one degree of latitude ≈ 110540 m and one degree of longitude ≈
        // 111320 m times cos(lat). At lat 40°, cos ≈ 0.766, so 0.0002° of longitude ≈ 17 m.
        double porLon = Math.cos(Math.toRadians(lat)) * 111320;
        for (double[] p : ruta) {
            double dx = (p[1] - lon) * porLon, dy = (p[0] - lat) * 110540;
            // Compares squared distances to avoid a square root per point and returns on the first
            // hit; pisa calls this once per segment, so its cost grows with the product of both
            // route sizes.
            if (dx * dx + dy * dy < metros * metros) return true;
        }
        return false;
    }

    /** Pide en un hilo la ruta entre dos puntos con alternativas y entrega la lista de rutas OSRM ya leídas. */
    static void pedirVarias(final double latA, final double lonA, final double latB, final double lonB,
                          final AlLlegarVarias devolver) {
        // A Handler on the main looper makes the callback run on the UI thread even though the
        // work finishes on the worker thread.
        final android.os.Handler enInterfaz = new android.os.Handler(android.os.Looper.getMainLooper());
        new Thread(() -> {
            // Starts empty, so a non-200 reply or any thrown exception still delivers an empty
            // list rather than null.
            java.util.List<Ruta> resultado = new java.util.ArrayList<>();
            try {
                // The OSRM path takes lon,lat pairs. overview=full requests the full polyline,
                // geojson makes coordinates plain arrays, steps=true fills legs[].steps, and
                // alternatives asks for extra routes besides the main one.
                String url = URL_RUTAS + lonA + "," + latA + ";"
                        + lonB + "," + latB + "?overview=full&geometries=geojson&steps=true&alternatives=3";
                java.net.HttpURLConnection conexion =
                        (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                conexion.setRequestProperty("User-Agent", UA);
                // Connect timeout 10 s, read timeout 15 s; when either expires the request throws
                // and ends up in the catch.
                conexion.setConnectTimeout(10000);
                conexion.setReadTimeout(15000);
                if (conexion.getResponseCode() == 200) {
                    StringBuilder cuerpo = new StringBuilder();
                    try (java.io.BufferedReader lector = new java.io.BufferedReader(new java.io.InputStreamReader(
                            conexion.getInputStream(), java.nio.charset.StandardCharsets.UTF_8))) {
                        // readLine drops the line breaks, which does not matter for JSON.
                        for (String linea; (linea = lector.readLine()) != null; ) cuerpo.append(linea);
                    }
                    resultado = leerTodas(new JSONObject(cuerpo.toString())); // todas las válidas, no solo la primera
                }
                conexion.disconnect();
            } catch (Exception ignorado) {
                // sin ruta: se entrega lo leído hasta ahora (lista vacía)
            }
            // An effectively final copy is needed to capture the result in the posted lambda.
            final java.util.List<Ruta> rutas = resultado;
            enInterfaz.post(() -> devolver.rutas(rutas));
        }, "rutas").start();
    }

    /** Todas las rutas válidas de un «routes», misma validación que «leer». */
    static java.util.List<Ruta> leerTodas(JSONObject json) {
        // The list keeps the order of routes[], so index 0 is OSRM's main route whenever that
        // route is valid.
        java.util.List<Ruta> lista = new java.util.ArrayList<>();
        org.json.JSONArray alternativas = json.optJSONArray("routes");
        for (int i = 0; alternativas != null && i < alternativas.length(); i++) {
            try {
                // «leer» mira routes[0]: se la pasamos como única en un objeto sintético
                Ruta r = leer(new JSONObject()
                        .put("routes", new org.json.JSONArray().put(alternativas.optJSONObject(i))));
                if (r != null) lista.add(r);
            } catch (Exception ignorado) {
                // alternativa mal formada: se descarta esa, no tira abajo las demás
            }
        }
        return lista;
    }

    /** Pide en un hilo la ruta entre dos puntos y entrega el resultado en el hilo de la interfaz. */
    static void pedir(final double latA, final double lonA, final double latB, final double lonB,
                      final AlLlegar devolver) {
        // Same threading and callback rules as pedirVarias, but only routes[0] is read and any
        // failure delivers null.
        final android.os.Handler enInterfaz = new android.os.Handler(android.os.Looper.getMainLooper());
        new Thread(() -> {
            Ruta resultado = null;
            try {
                String url = URL_RUTAS + lonA + "," + latA + ";"
                        + lonB + "," + latB + "?overview=full&geometries=geojson&steps=true";
                java.net.HttpURLConnection conexion =
                        (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                conexion.setRequestProperty("User-Agent", UA);
                conexion.setConnectTimeout(10000);
                conexion.setReadTimeout(15000);
                if (conexion.getResponseCode() == 200) {
                    StringBuilder cuerpo = new StringBuilder();
                    try (java.io.BufferedReader lector = new java.io.BufferedReader(new java.io.InputStreamReader(
                            conexion.getInputStream(), java.nio.charset.StandardCharsets.UTF_8))) {
                        for (String linea; (linea = lector.readLine()) != null; ) cuerpo.append(linea);
                    }
                    resultado = leer(new JSONObject(cuerpo.toString()));
                }
                conexion.disconnect();
            } catch (Exception ignorado) {
                // sin ruta: se entrega null
            }
            final Ruta rutaFinal = resultado;
            enInterfaz.post(() -> devolver.ruta(rutaFinal));
        }, "ruta").start();
    }

    /** La ruta principal de una respuesta OSRM, o null si no trae ninguna o tiene menos de dos puntos. */
    static Ruta leer(JSONObject json) {
        org.json.JSONArray rutas = json.optJSONArray("routes");
        // A reply with no routes array, or an empty one, yields null before any object is built.
        if (rutas == null || rutas.length() == 0) return null;
        JSONObject principal = rutas.optJSONObject(0);
        Ruta ruta = new Ruta();
        ruta.metros = principal.optDouble("distance");
        ruta.segundos = principal.optDouble("duration");
        // GeoJSON coordinates are [lon,lat] pairs, so index 1 becomes the latitude in each stored
        // point.
        org.json.JSONArray coords = principal.optJSONObject("geometry").optJSONArray("coordinates");
        for (int i = 0; coords != null && i < coords.length(); i++) {
            org.json.JSONArray c = coords.optJSONArray(i);
            ruta.puntos.add(new double[]{c.optDouble(1), c.optDouble(0)}); // [lon,lat] de OSRM → [lat,lon]
        }
        // Steps from every leg are flattened into pasos in order; the two-point requests above
        // produce one leg.
        org.json.JSONArray tramos = principal.optJSONArray("legs");
        for (int t = 0; tramos != null && t < tramos.length(); t++) {
            org.json.JSONArray steps = tramos.optJSONObject(t).optJSONArray("steps");
            for (int i = 0; steps != null && i < steps.length(); i++) {
                JSONObject paso = steps.optJSONObject(i);
                JSONObject maniobra = paso.optJSONObject("maneuver");
                Paso p = new Paso();
                org.json.JSONArray loc = maniobra.optJSONArray("location");
                p.lon = loc.optDouble(0);
                p.lat = loc.optDouble(1);
                p.tipo = maniobra.optString("type");          // turn | roundabout | arrive…
                p.giro = maniobra.optString("modifier");      // left | right | straight | uturn…
                p.salida = maniobra.optInt("exit");           // nº de salida en las rotondas
                p.calle = paso.optString("name");
                p.metros = paso.optDouble("distance");
                ruta.pasos.add(p);
            }
        }
        // A route with fewer than two vertices gives fuera, restante and pisa no segment to work
        // on, so it is rejected even if it has steps.
        return ruta.puntos.size() >= 2 ? ruta : null;
    }

    /** El matiz de giro de OSRM en español ("a la izquierda", "recto"…). */
    private static String lado(String giro) {
        // null is mapped to "" so the switch cannot throw. Any modifier not listed, including
        // "straight" and an empty one, reads as "recto".
        switch (giro == null ? "" : giro) {
            case "left": return "a la izquierda";
            case "right": return "a la derecha";
            case "slight left": return "ligeramente a la izquierda";
            case "slight right": return "ligeramente a la derecha";
            case "sharp left": return "fuerte a la izquierda";
            case "sharp right": return "fuerte a la derecha";
            case "uturn": return "en sentido contrario";
            default: return "recto";
        }
    }

    /** La indicación de un paso en castellano: con qué gira y por qué calle. */
    static String texto(Paso p) {
        // The leading space is built in, so an empty street name leaves no trailing space.
        String calle = p.calle != null && !p.calle.isEmpty() ? " por " + p.calle : "";
        String giro = lado(p.giro);
        // Example: tipo "turn", giro "right", calle "C-58" falls to the default case and gives
        // "Gira a la derecha por C-58".
        switch (p.tipo == null ? "" : p.tipo) {
            case "arrive": return "Llegas a la salida del tramo";
            case "depart": return "Sal" + calle;
            case "roundabout": case "rotary": case "roundabout turn":
                // Example: salida 2 gives "En la rotonda, toma la segunda salida"; salida 0 gives
                // "En la rotonda, toma la salida".
                return "En la rotonda, toma la " + (p.salida > 0 ? ordinal(p.salida) + " salida" : "salida") + calle;
            case "exit roundabout": case "exit rotary": return "Sal de la rotonda" + calle;
            case "off ramp": case "on ramp": case "fork": return "Toma el desvío " + giro + calle;
            case "merge": return "Incorpórate" + calle;
            case "new name": case "continue":
                return ("recto".equals(giro) ? "Sigue recto" : "Sigue " + giro) + calle;
            case "end of road": return "Al final de la vía, gira " + giro + calle;
            default:
                // lado maps "uturn" to "en sentido contrario", not "recto", so the raw p.giro is
                // checked here to produce "Da la vuelta" instead of "Gira en sentido contrario".
                return ("recto".equals(giro) ? "Sigue recto"
                        : "uturn".equals(p.giro) ? "Da la vuelta" : "Gira " + giro) + calle;
        }
    }

    /**
     * Index 0 is a filler so that numeros[n] matches n. From 9 up it falls back to the number plus
     * "ª", so 9 gives "9ª".
     */
    private static String ordinal(int n) {
        String[] numeros = {"", "primera", "segunda", "tercera", "cuarta", "quinta", "sexta", "séptima", "octava"};
        return n < numeros.length ? numeros[n] : n + "ª";
    }

    /** Distancia (metros) desde un punto hasta la polilínea de la ruta: para saber si voy por ella o me he salido. */
    double fuera(double lat, double lon) {
        // Works in a local metre plane centred on the query point, so the point is the origin and
        // each vertex is its offset. dist starts at MAX_VALUE, which is also what a route with
        // under two points returns.
        double porLon = Math.cos(Math.toRadians(lat)) * 111320, dist = Double.MAX_VALUE;
        for (int i = 0; i + 1 < puntos.size(); i++) {
            double ax = (puntos.get(i)[1] - lon) * porLon, ay = (puntos.get(i)[0] - lat) * 110540;
            double bx = (puntos.get(i + 1)[1] - lon) * porLon, by = (puntos.get(i + 1)[0] - lat) * 110540;
            double dx = bx - ax, dy = by - ay, l2 = dx * dx + dy * dy;
            // t projects the origin onto segment a→b and is clamped to [0,1] so the nearest point
            // stays on the segment; a zero-length segment uses a. Example: a=(-5,3), b=(5,3) gives
            // dx=10, l2=100, t=0.5, nearest point (0,3), distance 3 m.
            double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / l2));
            double px = ax + t * dx, py = ay + t * dy;
            dist = Math.min(dist, Math.sqrt(px * px + py * py));
        }
        return dist;
    }

    /** Metros de TRAZADO que quedan desde un punto: la distancia hasta el vértice más cercano de la
     *  polilínea más el resto del recorrido desde ese vértice. */
    double restante(double lat, double lon) {
        int n = puntos.size();
        // With fewer than two vertices there is no track to follow, so 0 is returned.
        if (n < 2) return 0;
        double porLon = Math.cos(Math.toRadians(lat)) * 111320;
        int donde = 0;
        double mejor = Double.MAX_VALUE;
        // Only vertices are compared, not segments; the strict comparison keeps the earlier vertex
        // on a tie.
        for (int i = 0; i < n; i++) { // vértice más cercano
            double x = (puntos.get(i)[1] - lon) * porLon, y = (puntos.get(i)[0] - lat) * 110540;
            if (x * x + y * y < mejor) {
                mejor = x * x + y * y;
                donde = i;
            }
        }
        double resto = Math.sqrt(mejor); // acercarme hasta la ruta
        // Adds every segment from the chosen vertex to the end, using the query point's latitude
        // for all of them. Example: 40 m to the vertex, then segments of 100 m and 60 m, gives
        // 200.
        for (int i = donde; i + 1 < n; i++) {
            double dx = (puntos.get(i + 1)[1] - puntos.get(i)[1]) * porLon;
            double dy = (puntos.get(i + 1)[0] - puntos.get(i)[0]) * 110540;
            resto += Math.sqrt(dx * dx + dy * dy);
        }
        return resto;
    }

    /** [[lat,lon,0,distanciaAcumulada],…] para el mapa. */
    org.json.JSONArray paraMapa() {
        org.json.JSONArray arr = new org.json.JSONArray();
        // Cumulative metres along the polyline, measured with Location.distanceBetween; the first
        // point gets 0.
        double acumulado = 0;
        for (int i = 0; i < puntos.size(); i++) {
            if (i > 0) {
                float[] d = new float[1];
                Location.distanceBetween(puntos.get(i - 1)[0], puntos.get(i - 1)[1],
                        puntos.get(i)[0], puntos.get(i)[1], d);
                acumulado += d[0];
            }
            try {
                // Each entry is [lat, lon, 0, acumulado]; the third element is always 0.
                arr.put(new org.json.JSONArray()
                        .put(puntos.get(i)[0]).put(puntos.get(i)[1]).put(0).put(acumulado));
            } catch (Exception exMapa) {
                // punto no serializable: se omite
            }
        }
        return arr;
    }

    /** Dirección del servicio de rutas (OSRM); se le añaden los dos puntos. */
    static String URL_RUTAS = "https://router.project-osrm.org/route/v1/driving/";

    /** User-Agent que identifica la app ante OSRM. */
    private static final String UA = "CMAnota/0.9.82 (Android; Competition Manager)";

    /** Entrega la ruta (o null) en el hilo de la interfaz. */
    interface AlLlegar {
        /**
         * Called once per pedir call, on the main thread, with null when no route could be read.
         */
        void ruta(Ruta ruta);
    }

    /** Entrega todas las rutas alternativas válidas (o una lista vacía) en el hilo de la interfaz. */
    interface AlLlegarVarias {
        /**
         * Receives the list built by leerTodas, which may be empty but is never null.
         */
        void rutas(java.util.List<Ruta> rutas);
    }
}
