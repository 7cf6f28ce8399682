/*
 * Tests StarDict lookups on a small dictionary written by Dicts.write, run once with the fourth
 * argument false and once with it true. Each lookup opens a new StarDict on the same base path and
 * reads the explanation from index 1 of the result. A headword present in two cases returns both
 * explanations joined, and words before the first headword or after the last return an empty
 * string.
 */
package com.belledor.dictaide;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StarDictTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Headwords and explanations alternate; apple and Apple differ only in case.
     */
    private static final String[] ENTRIES = {
            "apple", "a fruit", "Apple", "a company", "banana", "a long yellow fruit", "cherry", "a small red fruit"};

    private void explains(boolean dz) throws Exception {
        File dir = folder.newFolder();
        Dicts.write(dir, "fruit", "Fruit", dz, true, ENTRIES);
        // StarDict takes the folder path plus the file base name, with no extension.
        String path = dir.getPath() + "/fruit";
        String both = new StarDict(path).getExplanation("apple")[1];
        // The explanations of apple and Apple come back in entry order, separated by <br><br>.
        assertEquals("a fruit<br><br>a company", both);
        assertEquals("a small red fruit", new StarDict(path).getExplanation("cherry")[1]);
        // date sorts after the last headword and aardvark before the first; both miss and give an
        // empty string, not null.
        assertEquals("", new StarDict(path).getExplanation("date")[1]);
        assertEquals("", new StarDict(path).getExplanation("aardvark")[1]);
    }

    @Test
    public void explainsFromDict() throws Exception {
        explains(false);
    }

    @Test
    public void explainsFromDictZip() throws Exception {
        explains(true);
    }
}
