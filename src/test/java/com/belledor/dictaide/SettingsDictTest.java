/*
 * Tests importing a dictionary archive into SettingsDict. archive() builds a gzipped tar from
 * files that Dicts.write creates in a temporary folder, plus one extra one-byte entry whose name
 * each test chooses. One test follows the whole user path: the add button, the file picker result
 * and the naming dialog. It then checks the renamed files on disk, a lookup, the word database and
 * the list row. The other two call Extract directly, once with an entry name that climbs out of
 * the folder and once with a book whose indexing fails.
 */
package com.belledor.dictaide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.belledor.dictaide.helper.database.DatabaseHelper;
import com.belledor.dictaide.utils.GsonUtils;
import com.belledor.dictaide.utils.Util;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsDictTest {
    /**
     * Headwords and explanations alternate, so this gives two headwords, cat and dog; the first
     * test looks up dog and expects another pet.
     */
    private static final String[] ENTRIES = Dicts.many("cat", "a pet", "dog", "another pet");

    /**
     * Each test gets a fresh folder that is removed afterwards, so archives from different tests
     * never meet under the fixed name small.tar.gz.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A .tar.gz holding a dictionary folder of the given entries, and an entry of the given name.
     */
    private File archive(String extraEntry, String... entries) throws Exception {
        // The source files go into their own new folder, so only the archive itself sits at the
        // root.
        File source = folder.newFolder();
        // Writes words.ifo, words.idx and words.dict for a book named Small. The first test
        // expects them back as Small.*, so the import names the files after the book, not after
        // these file names.
        Dicts.write(source, "words", "Small", false, false, entries);
        File file = new File(folder.getRoot(), "small.tar.gz");
        // Closing the tar stream, here by try-with-resources, finishes the tar and writes the gzip
        // trailer; the file is incomplete until then, so it is returned only after the block.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(new FileOutputStream(file)))) {
            // An explicit directory entry comes first, so the three dictionary files sit inside a
            // folder named small in the archive.
            tar.putArchiveEntry(new TarArchiveEntry("small/"));
            tar.closeArchiveEntry();
            // The extra entry comes last in the same loop. With small/readme it lands beside the
            // dictionary files; with ../x its name is kept as given, with no small/ prefix.
            for (String name : new String[]{"words.ifo", "words.idx", "words.dict", extraEntry}) {
                // The extra entry carries a single byte, 1; the other three carry the file bytes
                // read back from the source folder.
                byte[] data = name.equals(extraEntry) ? new byte[]{1} : Files.readAllBytes(new File(source, name).toPath());
                TarArchiveEntry entry = new TarArchiveEntry(name.equals(extraEntry) ? name : "small/" + name);
                // A tar header records the size before the data, so the size is set from
                // data.length before putArchiveEntry; the stream refuses more bytes than this
                // size.
                entry.setSize(data.length);
                tar.putArchiveEntry(entry);
                tar.write(data);
                tar.closeArchiveEntry();
            }
        }
        return file;
    }

    @Test
    public void pickedArchiveIsImportedAndListed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // small/readme is an extra file inside the book's folder that the import has to get past.
        File file = archive("small/readme", ENTRIES);
        SettingsDict activity = Robolectric.buildActivity(SettingsDict.class).setup().get();

        activity.findViewById(R.id.fab).performClick();
        // The fab must start FilePickerActivity; the captured intent is what receiveResult needs
        // to route the picked file back.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilePickerActivity.class.getName(), picker.getComponent().getClassName());
        // The file goes back as a content URI under the app's FileProvider authority, as a picker
        // would return it, rather than as a plain path.
        Intent result = new Intent().setData(FileProvider.getUriForFile(context, "com.belledor.dictaide.provider", file));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);

        Dialog dialog = null;
        // The naming dialog does not appear at once. This loop polls up to 500 times, about five
        // seconds, sleeping and draining the main looper each round, and stops as soon as the
        // latest dialog is an AlertDialog.
        for (int i = 0; i < 500 && !((dialog = ShadowDialog.getLatestDialog()) instanceof AlertDialog); i++) {
            Thread.sleep(10);
            SettingsGroupTest.idle();
        }
        // The typed name is only for display: the files keep the book name Small, while the list
        // row shows Small words.
        SettingsGroupTest.find(dialog.getWindow().getDecorView(), android.widget.EditText.class).setText("Small words");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SettingsGroupTest.idle();

        File dir = new File(Util.BASE_PATH(pref, context), "Small");
        // gidx is not in the archive, so its presence shows that the import built an index beside
        // the three copied files.
        for (String ending : new String[]{"ifo", "idx", "dict", "gidx"})
            assertTrue(ending, new File(dir, "Small." + ending).exists());
        assertEquals("another pet", new StarDict(dir.getPath() + "/Small").getExplanation("dog")[1]);
        // containsAll only requires cat and dog to be present; other words in the database do not
        // fail it.
        assertTrue(new DatabaseHelper(context).getAllWords().containsAll(Dicts.headwords(ENTRIES)));
        // The recycler is laid out first, so its first row exists as a child view to read.
        SettingsGroupTest.laidOut(activity.recyclerView);
        assertEquals("Small words", ((TextView) activity.recyclerView.getChildAt(0).findViewById(R.id.item1)).getText().toString());
    }

    @Test
    public void entryOutsideTheTempFolderIsNotWritten() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The ../x entry names a path above the archive's own folder.
        File file = archive("../x", ENTRIES);
        new Extract(context, file.getPath()).execute(file.getPath());
        // No x may appear under AIDE_PATH, yet the dictionary itself must still be imported and
        // indexed, as the next assertion checks.
        assertFalse(new File(Util.AIDE_PATH(pref, context), "x").exists());
        assertTrue(new File(Util.BASE_PATH(pref, context), "Small/Small.gidx").exists());
    }

    @Test
    public void failedImportAsksNoNameListsNothingAndFreesTheIndex() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // LONG_WORD, 300 x's, is the second headword; the test expects it to make the import fail.
        File file = archive("small/readme", "ant", "an insect", SettingsFragmentTest.LONG_WORD, "text");
        SettingsDict activity = Robolectric.buildActivity(SettingsDict.class).setup().get();
        new Extract(activity, file.getPath()).run();
        // The failure is reported only by toast; waitForToast polls for it and asserts that it was
        // shown.
        SettingsFragmentTest.waitForToast("Import failed");

        // A failed import must not go on to ask for a name.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The saved dictionary list stays empty, so nothing half-imported is listed.
        assertTrue(GsonUtils.loadRecyclerList(Util.DICT_PATH(pref, context)).isEmpty());
        // Adding a word must still work afterwards, and bee must be the only word, so ant from the
        // failed book was not kept.
        new DatabaseHelper(context).addWord("bee");
        assertEquals(Arrays.asList("bee"), new DatabaseHelper(context).getAllWords());
    }
}
