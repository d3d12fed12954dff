/*
 * Stand-in for the co-driver's tablet: the TCP end that Enlace dials, listening on port
 * Enlace.PUERTO of 127.0.0.1. It takes one phone at a time, keeps each line the phone sends (hola,
 * tramo, nota), sends {} on linking and then every 5 s (the heartbeat Enlace.usar expects), and
 * sends the apunte lines it is given. Run as a program, it prints what it receives and sends each
 * line typed on its input, for example
 *   {"t":"apunte","tramo_id":"r12_34","pasada":1,"n":3,"apunte":"ojo grava","grado":"4"}
 */
package com.drasator.cmanota;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class Tableta {
    /** Cada línea recibida del móvil, en orden. */
    final List<String> recibidas = new CopyOnWriteArrayList<>();
    private final ServerSocket escucha;
    private volatile Socket movil;

    Tableta(int puerto) throws IOException {
        escucha = new ServerSocket(puerto, 1, InetAddress.getLoopbackAddress());
        hilo(this::atender, "tableta");
        hilo(() -> {
            while (!escucha.isClosed()) {
                try { Thread.sleep(5000); } catch (InterruptedException e) { return; }
                enviar("{}");
            }
        }, "tableta-latido");
    }

    private static void hilo(Runnable r, String nombre) {
        Thread t = new Thread(r, nombre);
        t.setDaemon(true);
        t.start();
    }

    /** Un móvil cada vez; cuando se va, espera al siguiente. */
    private void atender() {
        while (!escucha.isClosed()) {
            try (Socket s = escucha.accept()) {
                movil = s;
                System.out.println("[tableta] móvil unido");
                enviar("{}");
                BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                for (String l; (l = r.readLine()) != null; ) {
                    recibidas.add(l);
                    System.out.println("< " + l);
                }
            } catch (IOException e) { /* se fue el móvil o se cerró la tableta */ }
            movil = null;
        }
    }

    /** Manda una línea al móvil unido; false si no hay ninguno. */
    synchronized boolean enviar(String linea) {
        Socket s = movil;
        if (s == null) return false;
        try {
            OutputStream o = s.getOutputStream();
            o.write((linea + "\n").getBytes(StandardCharsets.UTF_8));
            o.flush();
            return true;
        } catch (IOException e) { return false; }
    }

    void cerrar() throws IOException {
        escucha.close();
        Socket s = movil;
        if (s != null) s.close();
    }

    public static void main(String[] args) throws Exception {
        Tableta t = new Tableta(Enlace.PUERTO);
        System.out.println("[tableta] escuchando en 127.0.0.1:" + Enlace.PUERTO);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String l; (l = in.readLine()) != null; )
            if (!l.trim().isEmpty()) System.out.println(t.enviar(l.trim()) ? "> " + l.trim() : "(no hay móvil unido)");
        t.cerrar();
    }
}
