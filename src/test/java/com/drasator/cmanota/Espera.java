package com.drasator.cmanota;

import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Espera a un trabajo en segundo plano, dejando correr el hilo principal (10 s como mucho). */
final class Espera {
    private Espera() {}

    static void hasta(BooleanSupplier hecho) throws InterruptedException {
        long fin = System.currentTimeMillis() + 10000;
        while (!hecho.getAsBoolean()) {
            assertTrue("no ha acabado a tiempo", System.currentTimeMillis() < fin);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Los hilos vivos con ese nombre. Robolectric no recarga las clases entre pruebas: los que ya
     *  andaban al empezar una son de otra, y su bandera de «un hilo a la vez» sigue puesta aunque un
     *  móvil recién arrancado la tenga quitada. */
    static Set<Thread> hilos(String nombre) {
        Set<Thread> s = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals(nombre)) s.add(t);
        return s;
    }

    /** Espera a que acaben los hilos con ese nombre que no son de otra prueba. */
    static void acabados(String nombre, Set<Thread> ajenos) throws InterruptedException {
        hasta(() -> ajenos.containsAll(hilos(nombre)));
    }
}
