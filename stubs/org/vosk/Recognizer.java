/*
 * Stand-in for org.vosk.Recognizer from com.alphacephei:vosk. It takes the bytes it is fed as the
 * UTF-8 text of what was said: a zero byte or a line break ends the phrase, as silence ends one
 * for the real recognizer, and getResult then gives it in Vosk's JSON form {"text" : "..."}. So a
 * test or a run speaks through Robolectric's ShadowAudioRecord. The grammar is taken and not
 * applied: what is said comes back as it was said.
 */
package org.vosk;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class Recognizer implements AutoCloseable {
    private final ByteArrayOutputStream oido = new ByteArrayOutputStream();
    private String frase = "";

    public Recognizer(Model model, float sampleRate) {
    }

    public Recognizer(Model model, float sampleRate, String grammar) {
    }

    /** True when the bytes fed so far close a phrase. */
    public boolean acceptWaveForm(byte[] data, int len) {
        boolean fin = false;
        for (int i = 0; i < len; i++) {
            if (data[i] != 0 && data[i] != '\n') { oido.write(data[i]); continue; }
            if (oido.size() == 0) continue;
            frase = new String(oido.toByteArray(), StandardCharsets.UTF_8).trim();
            oido.reset();
            fin = true;
        }
        return fin;
    }

    public String getResult() {
        String t = frase;
        frase = "";
        return "{\"text\" : \"" + t.replace("\\", "").replace("\"", "") + "\"}";
    }

    @Override
    public void close() {
    }
}
