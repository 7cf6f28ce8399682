package com.belledor.dictaide;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Random access into a dictzip file: a gzip file whose header's extra field holds the "RA"
 * subfield (version, chunk length, chunk count, then each chunk's compressed size, little-endian).
 * Only the chunks that cover a read are inflated.
 */
class DictZip {
    private static final int FEXTRA = 4, FNAME = 8, FCOMMENT = 16, FHCRC = 2;

    private RandomAccessFile file;
    private List<Chunk> chunks = new ArrayList<>();
    private int chunkLength;
    private int position;

    public DictZip(String path) throws IOException {
        file = new RandomAccessFile(path, "r");
        if (file.read() != 0x1f || file.read() != 0x8b || file.read() != 8)
            throw new IOException("Not a gzip file: " + path);
        int flags = file.read();
        file.skipBytes(6);
        if ((flags & FEXTRA) == 0)
            throw new IOException("No dictzip header: " + path);
        int extraEnd = readShort() + (int) file.getFilePointer();
        int[] sizes = null;
        while (file.getFilePointer() + 4 <= extraEnd) {
            int si1 = file.read(), si2 = file.read(), length = readShort();
            long next = file.getFilePointer() + length;
            if (si1 == 'R' && si2 == 'A') {
                readShort();
                chunkLength = readShort();
                sizes = new int[readShort()];
                for (int i = 0; i < sizes.length; i++)
                    sizes[i] = readShort();
            }
            file.seek(next);
        }
        if (sizes == null)
            throw new IOException("No dictzip header: " + path);
        file.seek(extraEnd);
        if ((flags & FNAME) != 0)
            while (file.read() > 0) ;
        if ((flags & FCOMMENT) != 0)
            while (file.read() > 0) ;
        if ((flags & FHCRC) != 0)
            file.skipBytes(2);
        int offset = (int) file.getFilePointer();
        for (int size : sizes) {
            chunks.add(new Chunk(offset, size));
            offset += size;
        }
    }

    private int readShort() throws IOException {
        return file.read() | (file.read() << 8);
    }

    public void seek(int position) {
        this.position = position;
    }

    /**
     * Fills buffer with size bytes of text from the current position, across chunk borders.
     */
    public void read(byte[] buffer, int size) throws IOException {
        int done = 0;
        byte[] text = new byte[chunkLength];
        Inflater inflater = new Inflater(true);
        try {
            while (done < size) {
                int index = (position + done) / chunkLength;
                int start = (position + done) % chunkLength;
                if (index >= chunks.size())
                    throw new IOException("Read past the end of the dictionary");
                Chunk chunk = chunks.get(index);
                byte[] compressed = new byte[chunk.size];
                file.seek(chunk.offset);
                file.readFully(compressed);
                inflater.reset();
                inflater.setInput(compressed);
                int length = 0, n;
                while (length < chunkLength && (n = inflater.inflate(text, length, chunkLength - length)) > 0)
                    length += n;
                int count = Math.min(size - done, length - start);
                if (count <= 0)
                    throw new IOException("Read past the end of the dictionary");
                System.arraycopy(text, start, buffer, done, count);
                done += count;
            }
        } catch (DataFormatException e) {
            throw new IOException(e);
        } finally {
            inflater.end();
        }
    }

    public void close() throws IOException {
        file.close();
    }
}
