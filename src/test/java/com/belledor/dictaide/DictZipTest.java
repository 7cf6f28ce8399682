package com.belledor.dictaide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

public class DictZipTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final String TEXT = "The quick brown fox jumps over the lazy dog, again and again.";

    @Test
    public void readsRangeAcrossChunkBorders() throws Exception {
        File file = folder.newFile("a.dict.dz");
        Dicts.writeDictZip(file, TEXT.getBytes(StandardCharsets.UTF_8), 16);
        // The file is a valid gzip file as a whole.
        assertEquals(TEXT, new String(new GZIPInputStream(Files.newInputStream(file.toPath())).readAllBytes(), StandardCharsets.UTF_8));

        DictZip dz = new DictZip(file.getPath());
        byte[] buffer = new byte[30];
        dz.seek(10);
        dz.read(buffer, 30);
        assertEquals(TEXT.substring(10, 40), new String(buffer, StandardCharsets.UTF_8));
        dz.seek(48);
        buffer = new byte[TEXT.length() - 48];
        dz.read(buffer, buffer.length);
        assertEquals(TEXT.substring(48), new String(buffer, StandardCharsets.UTF_8));
        dz.close();
    }

    @Test
    public void plainGzipOrTextIsRefused() throws Exception {
        File text = folder.newFile("a.dict");
        Files.write(text.toPath(), TEXT.getBytes(StandardCharsets.UTF_8));
        assertThrows(java.io.IOException.class, () -> new DictZip(text.getPath()));
        File gzip = folder.newFile("b.gz");
        try (java.util.zip.GZIPOutputStream out = new java.util.zip.GZIPOutputStream(Files.newOutputStream(gzip.toPath()))) {
            out.write(TEXT.getBytes(StandardCharsets.UTF_8));
        }
        assertThrows(java.io.IOException.class, () -> new DictZip(gzip.getPath()));
    }
}
