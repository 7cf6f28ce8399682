package com.belledor.dictaide;

/**
 * to store data chunk locations
 */
class Chunk {
    /**
     * Byte position of the chunk; size is its length in bytes.
     */
    public int offset;
    public int size;

    public Chunk(int offset, int size) {
        this.offset = offset;
        this.size = size;
    }
}
