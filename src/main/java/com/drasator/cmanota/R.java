package com.drasator.cmanota;

/**
 * Identificadores de los recursos de la app.
 */
public final class R {

    private R() {}

    public static final class style {
        public static int Tema = 0x7f040000;
        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;
        private mipmap() {}
    }

    public static final class drawable {
        public static int logo_cm = 0x7f010000;
        private drawable() {}
    }
}
