package com.drasator.cmanota;

import static org.junit.Assert.assertTrue;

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
}
