/*
 * Starts Suplentes, asks the package manager for this package's launcher intent, and builds and
 * sets up the activity that intent names. It then draws the window's decor view into an ARGB_8888
 * bitmap and writes it as a PNG to target/arranque.png, printing both the Suplentes result and the
 * file path. NATIVE graphics mode is what makes the drawing produce real pixels.
 */
package com.drasator.cmanota;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Arranca la app en esta máquina (mvn -B test -Dtest=Arranque): los suplentes de stubs/, la
 * pantalla que abre el lanzador y una foto de ella en target/arranque.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Arranque {
    @Test
    public void arrancar() throws Exception {
        System.out.println("Suplentes en " + Suplentes.arrancar());
        Application app = RuntimeEnvironment.getApplication();
        // The launcher activity is read from the manifest rather than named in code, so the test
        // follows whatever the launcher opens; with no launcher entry the intent is null and the
        // next line fails.
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity a = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName())
                .asSubclass(Activity.class), i).setup().get();
        View v = a.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the w360dp-h640dp-xhdpi
        // qualifiers set, for example 360 dp at xhdpi gives 720 px of width.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File f = new File("target/arranque.png").getAbsoluteFile();
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        System.out.println(a.getClass().getSimpleName() + ", la primera pantalla: " + f);
        Suplentes.parar();
    }
}
