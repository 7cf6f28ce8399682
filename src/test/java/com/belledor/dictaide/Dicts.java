package com.belledor.dictaide;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes small StarDict dictionaries and dictzip files for the tests.
 */
class Dicts {

    /**
     * Writes dir/name.ifo, .idx, .gidx (when gidx is set) and .dict, or .dict.dz when dz is set.
     * entries holds word, explanation pairs in StarDict's order.
     */
    static void write(File dir, String name, String bookname, boolean dz, boolean gidx, String... entries) throws IOException {
        dir.mkdirs();
        ByteArrayOutputStream dict = new ByteArrayOutputStream();
        ByteArrayOutputStream idx = new ByteArrayOutputStream();
        DataOutputStream idxData = new DataOutputStream(idx);
        ByteArrayOutputStream starts = new ByteArrayOutputStream();
        DataOutputStream startsData = new DataOutputStream(starts);
        for (int i = 0; i < entries.length; i += 2) {
            byte[] text = entries[i + 1].getBytes(StandardCharsets.UTF_8);
            startsData.writeInt(idx.size());
            idxData.write(entries[i].getBytes(StandardCharsets.UTF_8));
            idxData.write(0);
            idxData.writeInt(dict.size());
            idxData.writeInt(text.length);
            dict.write(text);
        }
        startsData.writeInt(idx.size());
        String ifo = "StarDict's dict ifo file\nversion=2.4.2\nwordcount=" + entries.length / 2
                + "\nidxfilesize=" + idx.size() + "\nbookname=" + bookname + "\nsametypesequence=h\n";
        Files.write(new File(dir, name + ".ifo").toPath(), ifo.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, name + ".idx").toPath(), idx.toByteArray());
        if (gidx)
            Files.write(new File(dir, name + ".gidx").toPath(), starts.toByteArray());
        if (dz)
            writeDictZip(new File(dir, name + ".dict.dz"), dict.toByteArray(), 16);
        else
            Files.write(new File(dir, name + ".dict").toPath(), dict.toByteArray());
    }

    /**
     * The given word, explanation pairs followed by 1000 headwords "w0000" to "w0999", so that the
     * .idx passes the 8 KB buffer of the streams that read it. After two given pairs the buffer's
     * border falls inside a record's 9 bytes after the word.
     */
    static String[] many(String... entries) {
        List<String> all = new ArrayList<>(Arrays.asList(entries));
        for (int i = 0; i < 1000; i++) {
            all.add(String.format("w%04d", i));
            all.add("text");
        }
        return all.toArray(new String[0]);
    }

    /**
     * The headwords of word, explanation pairs.
     */
    static List<String> headwords(String[] entries) {
        List<String> words = new ArrayList<>();
        for (int i = 0; i < entries.length; i += 2)
            words.add(entries[i]);
        return words;
    }

    /**
     * A gzip file with a name, whose "RA" extra field lists chunks of chunkLength bytes of text,
     * each flushed so that it inflates on its own.
     */
    static void writeDictZip(File file, byte[] text, int chunkLength) throws IOException {
        Deflater deflater = new Deflater(9, true);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int count = (text.length + chunkLength - 1) / chunkLength;
        int[] sizes = new int[count];
        byte[] buffer = new byte[1024];
        for (int i = 0; i < count; i++) {
            int start = data.size();
            deflater.setInput(text, i * chunkLength, Math.min(chunkLength, text.length - i * chunkLength));
            if (i == count - 1)
                deflater.finish();
            int n;
            while ((n = deflater.deflate(buffer, 0, buffer.length, i == count - 1 ? Deflater.NO_FLUSH : Deflater.FULL_FLUSH)) > 0)
                data.write(buffer, 0, n);
            sizes[i] = data.size() - start;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x1f, (byte) 0x8b, 8, 4 | 8, 0, 0, 0, 0, 0, 3});
        int subLength = 6 + 2 * count;
        writeShort(out, subLength + 4);
        out.write('R');
        out.write('A');
        writeShort(out, subLength);
        writeShort(out, 1);
        writeShort(out, chunkLength);
        writeShort(out, count);
        for (int size : sizes)
            writeShort(out, size);
        out.write("test.dict\0".getBytes(StandardCharsets.US_ASCII));
        data.writeTo(out);
        CRC32 crc = new CRC32();
        crc.update(text);
        writeInt(out, (int) crc.getValue());
        writeInt(out, text.length);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            out.writeTo(stream);
        }
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        writeShort(out, value & 0xffff);
        writeShort(out, (value >>> 16) & 0xffff);
    }
}
