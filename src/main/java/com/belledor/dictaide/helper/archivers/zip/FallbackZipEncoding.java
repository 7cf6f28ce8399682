package com.belledor.dictaide.helper.archivers.zip;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Fallback implementation for {@link ZipEncoding}. Encodes and decodes with the
 * given charset name, or with the platform default charset when none is set.
 */
class FallbackZipEncoding implements ZipEncoding {

    private final String charsetName;

    public FallbackZipEncoding() {
        this.charsetName = null;
    }

    public FallbackZipEncoding(String charsetName) {
        this.charsetName = charsetName;
    }

    /**
     * Reports every name as encodable, whatever the charset.
     */
    @Override
    public boolean canEncode(String name) {
        return true;
    }

    @Override
    public ByteBuffer encode(String name) throws IOException {
        // A null charset name means the platform default charset, for both encoding and decoding.
        if (charsetName == null) {
            return ByteBuffer.wrap(name.getBytes());
        } else {
            return ByteBuffer.wrap(name.getBytes(charsetName));
        }
    }

    @Override
    public String decode(byte[] data) throws IOException {
        if (charsetName == null) {
            return new String(data);
        } else {
            return new String(data, charsetName);
        }
    }
}
