/*
 * Stand-in for the phone's "UCS-2" string encoding, which the game names when it decodes chat
 * messages and which Java SE, MicroEmulator's host, does not know: 16-bit big-endian characters,
 * the same bytes as UTF-16BE without a byte-order mark. Registered as a charset provider in
 * src/main/resources/META-INF/services.
 */
package host;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.charset.spi.CharsetProvider;
import java.util.Collections;
import java.util.Iterator;

public final class Ucs2Charset extends CharsetProvider {
    static final Charset UCS2 = new Charset("UCS-2", null) {
        public boolean contains(Charset cs) {
            return StandardCharsets.UTF_16BE.contains(cs);
        }

        public CharsetDecoder newDecoder() {
            return StandardCharsets.UTF_16BE.newDecoder();
        }

        public CharsetEncoder newEncoder() {
            return StandardCharsets.UTF_16BE.newEncoder();
        }
    };

    public Iterator<Charset> charsets() {
        return Collections.singleton(UCS2).iterator();
    }

    public Charset charsetForName(String name) {
        return UCS2.name().equalsIgnoreCase(name) ? UCS2 : null;
    }
}
