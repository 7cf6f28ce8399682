/*
 * Tests the SettingsActivity preferences. Each test calls a preference's click listener straight
 * from the fragment, then works the dialog it opens through choose and press, which drain the main
 * looper after each step. open builds a fresh activity before every test and keeps its context,
 * preferences, controller and fragment in fields the tests share. Background work is awaited with
 * waitForToast, which SettingsDictTest also uses, along with LONG_WORD. The tests cover saved
 * choices, the suggestion limit in the database, uninstalling, storage options, and adding or
 * restoring dictionary folders, including ones that fail.
 */
package com.belledor.dictaide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belledor.dictaide.helper.database.DatabaseHelper;
import com.belledor.dictaide.helper.recycler.RecyclerItem;
import com.belledor.dictaide.utils.GsonUtils;
import com.belledor.dictaide.utils.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * A new char array holds 300 '\0' characters; replacing them gives a word of 300 x's, which
     * tests use as a headword that makes a book fail to index.
     */
    static final String LONG_WORD = new String(new char[300]).replace('\0', 'x');
    private Context context;
    private SharedPreferences pref;
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;
    private SettingsFragment fragment;

    @Before
    public void open() {
        context = RuntimeEnvironment.getApplication();
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        // The settings screen is a fragment placed in android.R.id.content, so it is found by that
        // container id.
        fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @SuppressWarnings("unchecked")
    private <T extends android.app.Dialog> T click(String key) {
        Preference preference = fragment.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        SettingsGroupTest.idle();
        return (T) ShadowDialog.getLatestDialog();
    }

    private static void choose(AlertDialog dialog, int item) {
        // Clicks by position, passing the index as the id too, with no view.
        dialog.getListView().performItemClick(null, item, item);
        SettingsGroupTest.idle();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        SettingsGroupTest.idle();
    }

    static void waitForToast(String text) throws InterruptedException {
        // Polls up to 500 rounds of 10 ms, about five seconds, draining the main looper each
        // round. It then asserts, so a timeout fails showing the expected text beside the latest
        // toast.
        for (int i = 0; i < 500 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(10);
            SettingsGroupTest.idle();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cardTitleStyleIsSaved() {
        choose((AlertDialog) click("prefHeaderCardTitle"), 1);
        // The default 2 differs from the chosen 1, so a pass shows the choice was stored.
        assertEquals(1, pref.getInt("titleHeaderCard", 2));
    }

    @Test
    public void defaultGroupIsChosenAmongSavedGroups() {
        GsonUtils.saveRecyclerList(context, pref, Arrays.asList(new RecyclerItem("A", new ArrayList<String>(), new ArrayList<String>()),
                new RecyclerItem("B", new ArrayList<String>(), new ArrayList<String>())), Util.GROUP_PATH(pref, context));
        AlertDialog dialog = click("prefGroupDefault");
        // The list has one item more than the saved groups, three for two, and position 2 is
        // stored as the number 2.
        assertEquals(3, dialog.getListView().getCount());
        choose(dialog, 2);
        assertEquals(2, pref.getInt("groupDefault", 0));
    }

    @Test
    public void suggestionLimitIsSavedOnOkAndLimitsSuggestions() {
        List<String> words = new ArrayList<>();
        // 15 words, w0 to w14, all starting with w, so the prefix w matches every one.
        for (int i = 0; i < 15; i++)
            words.add("w" + i);
        DatabaseHelper db = new DatabaseHelper(context);
        db.addWord(words);
        AlertDialog dialog = click("prefSuggestLimit");
        // Progress 0 is the slider's lowest setting. After OK it is stored as the string 10, and
        // suggestions for w drop from 15 to 10.
        SettingsGroupTest.find(dialog.getWindow().getDecorView(), SeekBar.class).setProgress(0);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("10", pref.getString("valSuggestLimit", "150"));
        assertEquals(10, db.getSuggestions("w").getCount());

        // Clears close-guard records from the calls above, so only cursors opened by getCount and
        // getAllWords below are checked.
        ShadowCloseGuard.reset();
        assertEquals(15, db.getCount());
        // Equality with the built list, w0 to w14, also fixes the order: string order would put
        // w10 before w2.
        assertEquals(words, db.getAllWords());
        // A close-guard error whose stack mentions AbstractCursor marks a cursor that those two
        // calls left open.
        for (Throwable open : ShadowCloseGuard.getErrors())
            assertFalse(Log.getStackTraceString(open).contains("AbstractCursor"));
    }

    @Test
    public void fontSizeIsSavedOnOkOnly() {
        AlertDialog dialog = click("prefFontSize");
        View layout = SettingsGroupTest.find(dialog.getWindow().getDecorView(), SeekBar.class);
        // The first TextView beside the slider shows 5 before anything has been saved.
        assertEquals("5", SettingsGroupTest.find((View) layout.getParent(), TextView.class).getText().toString());
        ((SeekBar) layout).setProgress(6);
        // Cancelling after moving the slider to 6 must store nothing. Another preference is then
        // saved, to show that a later write does not carry the font value along.
        dialog.cancel();
        choose((AlertDialog) click("prefHeaderCardTitle"), 0);
        assertFalse(pref.contains("valFont"));

        dialog = click("prefFontSize");
        SettingsGroupTest.find(dialog.getWindow().getDecorView(), SeekBar.class).setProgress(7);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Progress 7 is saved as 8, one more than the slider position, and the summary shows the
        // same 8.
        assertEquals(8, pref.getInt("valFont", 5));
        assertEquals("8", fragment.findPreference("prefFontSize").getSummary().toString());
    }

    @Test
    public void uninstallAsksThenStartsTheUninstall() {
        // OK in the confirmation starts the uninstall of this app's own package.
        press((AlertDialog) click("prefUninstall"), DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, intent.getAction());
        assertEquals("package:com.belledor.dictaide", intent.getDataString());
    }

    @Test
    public void storagePathGoesAndSwitchIsOffWithOneVolume() {
        // In the default Robolectric environment, the path preference is removed from the screen
        // and the storage switch is disabled.
        assertNull(fragment.findPreference("prefStoragePath"));
        assertFalse(fragment.findPreference("prefStorage").isEnabled());
    }

    @Test
    public void addMovesIndexesAndListsNewBooksOnce() throws Exception {
        String base = Util.BASE_PATH(pref, context);
        // Two headwords, cat and dog, both explained as a pet.
        String[] entries = Dicts.many("cat", "a pet", "dog", "a pet");
        Dicts.write(new File(base, "first"), "x", "Book", false, false, entries);
        // The same book, Book, is written into two folders under different file names, x and y.
        Dicts.write(new File(base, "second"), "y", "Book", false, false, entries);
        click("prefDictAdd");
        waitForToast("Dictionaries added and indexed");

        File dir = new File(base, "Book");
        // Both copies would go to one folder, base/Book, named after the book; its index must
        // exist there.
        assertTrue(new File(dir, "Book.gidx").exists());
        assertEquals("a pet", new StarDict(dir.getPath() + "/Book").getExplanation("cat")[1]);
        assertTrue(new DatabaseHelper(context).getAllWords().containsAll(Dicts.headwords(entries)));
        // Exactly one list item for the book, although two folders held it.
        assertEquals(Arrays.asList(new RecyclerItem("Book", "2.4.2", "Book")),
                GsonUtils.loadRecyclerList(Util.DICT_PATH(pref, context)));
        // The other folder of the same book is skipped and left where it was.
        assertTrue(new File(base, "first").exists() ^ new File(base, "second").exists());
    }

    @Test
    public void aFailingBookKeepsItsFilesAndLeavesTheOthersIndexed() throws Exception {
        String base = Util.BASE_PATH(pref, context);
        String[] entries = Dicts.many("cat", "a pet");
        // This book holds LONG_WORD and is expected to fail indexing.
        Dicts.write(new File(base, "long"), "x", "Long", false, false, "ant", "an insect", LONG_WORD, "text");
        Dicts.write(new File(base, "blocked"), "y", "Blocked", false, false, entries);
        // A plain file stands where the book's folder would go, so the files can't be moved there.
        assertTrue(new File(base, "Blocked").createNewFile());
        // Good has no obstacle and must end up as the only indexed and listed book.
        Dicts.write(new File(base, "good"), "z", "Good", false, false, entries);
        click("prefDictAdd");
        waitForToast("Dictionaries added and indexed");

        // The blocked book's files stay in their own folder, since they could not be moved.
        assertTrue(new File(base, "blocked/y.idx").exists());
        assertEquals(Arrays.asList(new RecyclerItem("Good", "2.4.2", "Good")),
                GsonUtils.loadRecyclerList(Util.DICT_PATH(pref, context)));
        assertTrue(new DatabaseHelper(context).getAllWords().containsAll(Dicts.headwords(entries)));

        // Restore runs over the same state and reports with its own toast text.
        click("prefDictRestore");
        waitForToast("Dictionaries added and/or indexed");
        List<String> words = new DatabaseHelper(context).getAllWords();
        assertTrue(words.containsAll(Dicts.headwords(entries)));
        // ant, the other headword of the failing book, must not be in the database after Restore.
        assertFalse(words.contains("ant"));
    }

    @Test
    public void restoreReindexesAndListsMissingBooks() throws Exception {
        String[] entries = Dicts.many("cat", "a pet", "dog", "a pet");
        // Book is written straight into its final folder, base/Book, with both flags set.
        Dicts.write(new File(Util.BASE_PATH(pref, context), "Book"), "Book", "Book", true, true, entries);
        // A book that Add indexed in place, in the dictdata folder, under its own folder name.
        Dicts.write(new File(Environment.getExternalStorageDirectory(), "dictdata/far"), "Far", "Far", false, true, "emu", "a bird");
        DatabaseHelper db = new DatabaseHelper(context);
        // stale is in the database before Restore but belongs to no book.
        db.addWord("stale");
        click("prefDictRestore");
        // The screen turns while the task runs.
        controller.recreate();
        waitForToast("Dictionaries added and/or indexed");

        List<String> words = new DatabaseHelper(context).getAllWords();
        assertTrue(words.contains("emu"));
        assertTrue(words.containsAll(Dicts.headwords(entries)));
        // Four entries give two headwords, cat and dog, and emu makes 3. So stale was dropped, and
        // no word was counted twice despite the recreate.
        assertEquals(entries.length / 2 + 1, words.size());
        // Both books are listed, Book first, then Far, the one found under dictdata.
        assertEquals(Arrays.asList(new RecyclerItem("Book", "2.4.2", "Book"), new RecyclerItem("Far", "2.4.2", "Far")),
                GsonUtils.loadRecyclerList(Util.DICT_PATH(pref, context)));
    }
}
