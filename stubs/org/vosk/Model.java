/*
 * Stand-in for org.vosk.Model from com.alphacephei:vosk (the speech model loaded from disk). No
 * speech model can be had here and the library has no Arm build, so tests and the start use this
 * class instead of the real jar: it only checks that the unpacked model folder is there.
 */
package org.vosk;

import java.io.File;
import java.io.IOException;

public class Model implements AutoCloseable {

    public Model(String path) throws IOException {
        if (!new File(path).isDirectory()) throw new IOException("Failed to create a model object");
    }

    @Override
    public void close() {
    }
}
