/*
 * Locks the activity to the landscape side it is currently turned to, and leaves portrait alone.
 */
package com.drasator.cmanota;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.Surface;

/**
 * Orientación de la pantalla.
 */
final class Pantalla {

    private Pantalla() {}

    /** Fija la orientación apaisada en el lado en que está el móvil. En
     *  vertical no toca nada. Devuelve true si la fijó. */
    @SuppressWarnings("deprecation")
    static boolean fijarApaisada(Activity a) {
        int rot;
        try {
            // If the rotation cannot be read, nothing is locked and false is returned.
            rot = a.getWindowManager().getDefaultDisplay().getRotation();
        } catch (Exception e) {
            return false;
        }
        // ROTATION_90 maps to normal landscape and ROTATION_270 to reverse landscape; 0 and 180
        // fall through to false.
        if (rot == Surface.ROTATION_90) {
            a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            return true;
        }
        if (rot == Surface.ROTATION_270) {
            a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            return true;
        }
        return false;
    }
}
