/*
 * Builds the settings screen from a preference XML and gives each entry a click handler; most
 * handlers open a dialog and save the choice to the default SharedPreferences through one shared
 * editor. Two background tasks work on dictionary subfolders found under the base path and under a
 * dictdata folder. Add renames each new book's .ifo, .idx and .dict or .dict.dz files after its
 * bookname, moving them into a folder of that name unless prefDictData is set. It then writes a
 * .gidx table of entry offsets and inserts every headword into the words table. Restore calls
 * clearDatabase and reads the headwords again from every folder that already holds a .gidx. From
 * onPreExecute to onPostExecute, both tasks keep ExtractService started, a non-cancelable progress
 * dialog shown and a partial wake lock held, and both append newly seen books to the dictionary
 * list saved through GsonUtils.
 */
package com.belledor.dictaide;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belledor.dictaide.helper.MaterialDialogCustom;
import com.belledor.dictaide.helper.database.DatabaseHelper;
import com.belledor.dictaide.helper.recycler.RecyclerItem;
import com.belledor.dictaide.helper.view.PreferenceSwitchCompat;
import com.belledor.dictaide.utils.GsonUtils;
import com.belledor.dictaide.utils.Util;

import org.apache.commons.compress.utils.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Needs onCreate to have run before any click, because every handler and both tasks read context,
 * pref and prefEdit, which are set only there.
 */
public class SettingsFragment extends PreferenceFragment {

    /**
     * Set in onCreate to the hosting activity; every dialog, toast, service call and
     * DatabaseHelper in this class is built from it.
     */
    Context           context;
    PreferenceManager prefManager;
    SharedPreferences pref;
    /**
     * One editor is shared by all the dialogs; some handlers save with commit, which writes before
     * returning, and others with apply, which writes in the background.
     */
    SharedPreferences.Editor prefEdit;

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        context = getActivity();
        prefManager = getPreferenceManager();
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        prefEdit = pref.edit();

        // Must run before the init calls, which look up their preferences by key in the hierarchy
        // it loads and call methods on them without a null check.
        addPreferencesFromResource(R.xml.fragment_settings);

        initPrefTitleStyle();
        initPrefGroupDefault();
        initPrefSuggestLimit();
        initPrefFontSize();
        initPrefDictAdd(); 
        initPrefStoragePath();
        initPrefDictRestore();
        initPrefUninstall();

    }
    
    /**
     * Font size dialog with a range of 1-10, stored as progress+1. The value is only written when
     * OK is pressed.
     */
    private void initPrefFontSize(){
        final Preference preference = findPreference("prefFontSize");
        // The summary shows the stored value, or 5 when nothing has been saved yet; only the OK
        // handler below refreshes it.
        preference.setSummary(String.valueOf(pref.getInt("valFont", 5)));
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preferences) {
                // Read on every click, so the dialog opens at the last saved value rather than at
                // the value from when the screen was built.
                final int fontVal =
                        pref.getInt("valFont", 5);
                
                final AlertDialog.Builder builder =
                        MaterialDialogCustom.basic(context, R.string.font_size, -1, false);
                
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams params = 
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(30,20,30,10);
                
                final TextView textView = new TextView(context);
                textView.setLayoutParams(params);
                textView.setGravity(Gravity.CENTER);
                textView.setText(String.valueOf(fontVal));
                
                final SeekBar seekBar = new SeekBar(context);
                seekBar.setLayoutParams(params);
                seekBar.setMax(9);
                // Turns the stored 1..10 value into a 0..9 position, e.g. a stored 5 gives
                // progress 4.
                seekBar.setProgress(fontVal - 1);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        // The label shows i + 1, so position 0 shows 1 and position 9 shows 10.
                        textView.setText(String.valueOf(i + 1));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                
                layout.addView(textView);
                layout.addView(seekBar);
                
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The seek bar's final position is read here, not fontVal, so the saved
                        // value is wherever the thumb was left; closing the dialog any other way
                        // leaves valFont unchanged.
                        prefEdit.putInt("valFont", seekBar.getProgress() + 1).commit();
                        preference.setSummary(String.valueOf(seekBar.getProgress() + 1));
                    }
                });
                builder.setView(layout);
                builder.show();
                
                // Returning false leaves the click unconsumed, so any further handling the
                // framework does for this preference, such as an intent set in the XML, still
                // runs.
                return false;
            }
        });
    }

    private void initPrefGroupDefault(){
        final Preference preference = findPreference("prefGroupDefault");

        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder=
                        MaterialDialogCustom.basic(context, -1, -1, true);
                
                // Group names come from the list saved at Util.GROUP_PATH and are loaded on every
                // click, so the choices match the groups as they are now.
                List<RecyclerItem> listGroup = GsonUtils.loadRecyclerList(Util.GROUP_PATH(pref, context));
                
                // The extra slot puts "All" at index 0, so group k of the list appears at index k
                // + 1; e.g. groups [A, B] give All, A, B.
                CharSequence[] items = new CharSequence[listGroup.size() + 1];
                items[0] = "All";

                for(int i = 0; i < listGroup.size(); i++)
                    items[i + 1] = listGroup.get(i).item1;

                // The saved value is a position in this list, not a group name, and it defaults to
                // 0 (All); reordering or removing groups changes which group a saved index points
                // to.
                int checked = pref.getInt("groupDefault", 0);
                
                builder.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Picking an item saves its position and closes the dialog at once, so no
                        // OK button is needed.
                        prefEdit.putInt("groupDefault", which).apply();
                        dialog.dismiss();
                    }
                });

                // This positive button is labelled Cancel and only closes the dialog, leaving the
                // saved value as it was.
                builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                    }
                });

                builder.show();
                
                return false;
            }
        });

    }

    private void initPrefTitleStyle(){
        final Preference preference = findPreference("prefHeaderCardTitle");
        
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preferences) {
                AlertDialog.Builder builder=
                        MaterialDialogCustom.basic(context, -1, -1, true);

                // The saved int is an index into these three labels, so saved values keep their
                // meaning only while this order stays fixed.
                CharSequence[] items = new CharSequence[]{"Default", "Capitalise first letter", "All caps"};
                // With no saved value the dialog marks index 2, All caps.
                int checked = pref.getInt("titleHeaderCard", 2);
                
                // As in the group dialog, picking a style saves it and closes the dialog in one
                // step.
                builder.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefEdit.putInt("titleHeaderCard", which).apply();
                        dialog.dismiss();
                    }
                });

                builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                    }
                });

                builder.show();

                return false;
            }
        });
        
    }

    private void initPrefSuggestLimit(){
        final Preference preference = findPreference("prefSuggestLimit");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preferences) {
                // The limit is stored as a String, so it is parsed here; with nothing saved it
                // starts at 150.
                final int limitVal =
                        Integer.parseInt(pref.getString("valSuggestLimit", "150"));

                final AlertDialog.Builder builder=
                        MaterialDialogCustom.basic(context, -1, -1, true);

                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(
                        Util.px(15.0, context),
                        Util.px(25.0, context),
                        Util.px(15.0, context),
                        Util.px(15.0, context));

                final TextView textView = new TextView(context);
                textView.setLayoutParams(params);
                textView.setGravity(Gravity.CENTER);
                textView.setText(String.valueOf(limitVal));

                final SeekBar seekBar = new SeekBar(context);
                seekBar.setLayoutParams(params);
                // Positions 0..49 stand for limits 10..500 in steps of 10.
                seekBar.setMax(49);
                // Integer division drops any remainder: 150 gives position 14, and a stored 155
                // also gives 14, which is then shown as 150.
                seekBar.setProgress((limitVal/10) - 1);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        // The label shows (i + 1) * 10, e.g. position 14 shows 150 and position 49
                        // shows 500.
                        textView.setText(String.valueOf((i + 1) * 10));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                layout.addView(textView);
                layout.addView(seekBar);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Saved as a String so that the parseInt read above still applies the next
                        // time the dialog opens.
                        prefEdit.putString("valSuggestLimit", String.valueOf((seekBar.getProgress() + 1) * 10)).commit();
                    }
                });
                builder.setView(layout);
                builder.show();

                return false;
            }
        });
        
    }

    private void initPrefStoragePath(){

        final Preference preference = findPreference("prefStoragePath");
        // The cast requires prefStorage to be declared in the XML as a PreferenceSwitchCompat.
        final PreferenceSwitchCompat compat = (PreferenceSwitchCompat) findPreference("prefStorage");

        // getExternalFilesDirs returns one entry per shared storage volume, so a length of 1 means
        // only one volume is present, and the prefStorage switch is then disabled.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] f = context.getExternalFilesDirs(null);

            if(f.length == 1)
                compat.setEnabled(false);
        }
        
        // From KitKat up, the typed path entry is removed from the behaviour category; only older
        // versions keep it and get the click handler below.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            PreferenceGroup category = (PreferenceGroup) findPreference("behaviour");
            category.removePreference(preference);

        }else{
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Unlike the other dialogs, this one uses a plain AlertDialog.Builder rather
                    // than MaterialDialogCustom.basic, and it has no title.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    LinearLayout linear = new LinearLayout(context);
                    linear.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams params =
                            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(35, 20, 20, 10);

                    final EditText editText = new EditText(context);
                    editText.setLayoutParams(params);
                    editText.setBackgroundColor(Color.TRANSPARENT);
                    editText.setHint("For ex. /storage/sdcard1/DictAide/");
                    editText.setHintTextColor(0xff919191);

                    linear.addView(editText);

                    builder.setView(linear);
                    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The text is stored as typed under Common.PREF_STORAGE_PATH, with no
                            // check that the folder exists.
                            prefEdit.putString(Common.PREF_STORAGE_PATH, editText.getText().toString()).apply();
                            dialogInterface.dismiss();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.setNeutralButton("Default", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Removing the key rather than storing a value lets whoever reads
                            // Common.PREF_STORAGE_PATH fall back to its own default.
                            prefEdit.remove(Common.PREF_STORAGE_PATH).apply();
                        }
                    });

                    builder.show();
                    return false;
                }
            });
        }
        
    }
    

    private void initPrefDictAdd(){
        Preference preference = findPreference("prefDictAdd");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                
                // A new task is created on each click because an AsyncTask instance can be
                // executed only once.
                new Add().execute();
                
                return false;
            }
        });
        
    }

    private void initPrefDictRestore(){
        Preference preference = findPreference("prefDictRestore");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Restore moves and renames no files; it only reads the .ifo and .idx files named
                // after each .gidx it finds.
                new Restore().execute();

                return false;
            }
        });

    }

    private void initPrefUninstall(){
        final Preference preference = findPreference("prefUninstall");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder =
                        MaterialDialogCustom.basic(context, R.string.confirmation, R.string.uninstall_message, false);

                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // ACTION_UNINSTALL_PACKAGE with a package: URI opens the system uninstall
                        // prompt for the package named in the string.
                        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:com.belledor.dictaide"));
                        startActivity(intent);
                    }
                });

                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.show();
                return false;
            }
        });
    }



    /**
     * Accepts a name only if it can stand as a single path segment: "." and ".." are refused, as
     * is any name containing '/' or the platform separator, so "en/fr" fails while "en-fr" passes.
     * Add checks this before building folder and file names from a book name.
     */
    private static boolean isSingleName(String name){
        return !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
    }

    private class Restore extends AsyncTask<Void, Void, Void> {
        
        ProgressDialog progressDialog;
        /**
         * Created with the task on the UI thread at click time; restore opens and closes a
         * writable database from it once for each dictionary.
         */
        DatabaseHelper dbase = new DatabaseHelper(context);
        PowerManager.WakeLock wakeLock;

        /**
         * Filled from each .ifo in turn and overwritten for the next one; display and book always
         * hold the same bookname.
         */
        String display, version, book;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // ExtractService is started before the work begins and stopped in onPostExecute, so it
            // runs for the length of the task.
            context.startService(new Intent(context, ExtractService.class));

            progressDialog = ProgressDialog.show(context, "Please Wait...", "(re)indexing dictionaries");
            progressDialog.setCanceledOnTouchOutside(false);
            // The user cannot dismiss the dialog, so it stays up until onPostExecute dismisses it.
            progressDialog.setCancelable(false);

            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running if the screen turns off during indexing;
            // it is released in onPostExecute.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, Common.TAG);
            wakeLock.acquire();
            
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The word table is rebuilt from scratch, from the folders that Add indexes: the base
            // path and, when it exists, the dictdata folder.
            dbase.clearDatabase();
            // pathDictData overrides the default, a folder named dictdata at the root of external
            // storage.
            File dictdata = new File(pref.getString("pathDictData", Environment.getExternalStorageDirectory().getPath() + File.separator + "dictdata"));

            restore(new File(Util.BASE_PATH(pref, context)));

            // dictdata is scanned only when it exists, because restore iterates its listFiles()
            // result directly.
            if(dictdata.exists())
                restore(dictdata);

            return null;
        }

        @Override
        protected void onPostExecute(Void s) {
            super.onPostExecute(s);

            progressDialog.dismiss();
            context.stopService(new Intent(context, ExtractService.class));
            
            wakeLock.release();

            // This already runs on the UI thread. The task's own context is used, since the
            // fragment has no activity once the screen was turned while the task ran.
            Toast.makeText(context, "Dictionaries added and/or indexed", Toast.LENGTH_SHORT).show();
        }

        private void restore(File folder){
            // Every dictionary folder under folder is re-indexed, so a folder that fails to parse
            // leaves its words out.
            
            List<RecyclerItem> listDict = GsonUtils.loadRecyclerList(Util.DICT_PATH(pref, context));
            // Gathers the book names already in the saved list, compared against item3, so that
            // only books not yet listed are appended.
            List<String> listDictBook = new ArrayList<>();

            for(RecyclerItem item : listDict)
                listDictBook.add(item.item3);
            
            boolean changed = false;
            // Only direct subfolders are examined; plain files in folder, and anything deeper than
            // one level, are ignored.
            for(File file : folder.listFiles()){
                if(file.isDirectory()){
                    for(String name : file.list()){
                        // The .gidx file is the marker that Add has already moved and indexed this
                        // folder. Only those folders are restored, and they are expected to hold
                        // files named like the .gidx.
                        if(name.contains(".gidx")){

                            // Each marker gets its own try, and failures are logged under "DA
                            // Restore" before the scan goes on to the next name.
                            try{
                                // Add names every file after the book, in a folder of that name
                                // when it moves them, or in their own folder when it indexes them
                                // in place.
                                String common = file.getPath() + File.separator + name.substring(0, name.lastIndexOf(".gidx"));
                                // The .ifo and the .idx share the base name of the .gidx, e.g.
                                // Foo.gidx leads to Foo.ifo and Foo.idx in the same folder.
                                File ifo = new File(common + ".ifo");
                                BufferedReader reader = new BufferedReader(new FileReader(ifo.getPath()));

                                String line, name_book = "";
                                // Reset for each dictionary, so a .ifo with no version line gives
                                // "" rather than the previous dictionary's version.
                                version = "";
                                
                                // When a key appears on several lines the last one wins, since
                                // each match overwrites the value.
                                while ((line = reader.readLine()) != null){

                                    if (line.startsWith("bookname=")){
                                        // Everything after the first '=' is taken, from the line
                                        // that starts with the key.
                                        name_book = line.substring(line.indexOf("=") + 1);
                                    }

                                    if (line.startsWith("version=")){
                                        version = line.substring(line.indexOf("=") + 1);
                                    }
                                }

                                display = name_book;
                                book = name_book;

                                reader.close();
                                
                                // A book found on disk but missing from the list is appended; one
                                // already listed is re-indexed without adding a second entry.
                                if(!listDictBook.contains(name_book)) {
                                    listDict.add(new RecyclerItem(display, version, book));
                                    changed = true;
                                }
                                
                                File idx = new File(common + ".idx");
                                
                                // The whole .idx is read here only to find where each word ends;
                                // the words themselves are read later through a second stream.
                                BufferedInputStream inputStream_idx = new BufferedInputStream(new FileInputStream(idx));

                                List<Integer> zeroIndex = new ArrayList<>();
                                StringBuilder stringBuilder = new StringBuilder();
                                int i;

                                // Each byte becomes one char, so an index in stringBuilder equals
                                // a byte offset in the file, which the read and skip lengths below
                                // rely on.
                                while ((i = inputStream_idx.read()) != -1)
                                    stringBuilder.append((char) i);

                                int off = 0;
                                // zeroIndex holds pairs of positions: where a word starts and
                                // where its terminating '\0' sits. The first word starts at 0, and
                                // each later word starts 9 bytes past the previous '\0'.
                                zeroIndex.add(off);

                                // each entry: word, '\0', then 8 bytes of offset and size
                                while ((off = stringBuilder.indexOf("\0", off)) != -1){
                                    zeroIndex.add(off);
                                    // Jumping 9 bytes past the '\0' steps over the 8 binary bytes,
                                    // so a zero byte among them is not taken for the end of a
                                    // word. For the entries "ab" and "cde", each followed by '\0'
                                    // and 8 bytes, the file is 23 bytes and zeroIndex becomes [0,
                                    // 2, 11, 14, 23].
                                    off += 9; 
                                    zeroIndex.add(off);
                                }


                                // With SQLite's INSERT OR REPLACE, a row that conflicts with an
                                // existing one on a table constraint replaces it instead of
                                // failing the statement.
                                String sql = "INSERT OR REPLACE INTO words ( word ) VALUES ( ? )";

                                SQLiteDatabase db = dbase.getWritableDatabase();
                                // All words of one dictionary go into a single transaction, which
                                // avoids a commit per insert and commits that dictionary's words
                                // all at once or not at all.
                                db.beginTransaction();

                                SQLiteStatement statement = db.compileStatement(sql);

                                // A second stream starts again at byte 0 and is moved forward by
                                // read and skip, in step with zeroIndex.
                                BufferedInputStream wordStream = new BufferedInputStream(new FileInputStream(idx));

                                // A dictionary that fails ends its transaction and closes the database
                                // and the streams, so the dictionaries after it are still committed.
                                try {
                                    int index, length, skip;
                                    // Each word is read into this 256-byte buffer, so a word must
                                    // be at most 256 bytes long.
                                    byte[] buffer = new byte[256];

                                    // Steps two elements at a time, one word per step; the last
                                    // element, the end of the final entry, is never used as a
                                    // start. On [0, 2, 11, 14, 23], index 0 reads "ab" and skips
                                    // 9, index 2 reads "cde" and skips 9, and the loop stops at
                                    // index 4.
                                    for(index = 0; index < (zeroIndex.size() - 1); index = index + 2){
                                        length = zeroIndex.get(index + 1) - zeroIndex.get(index);
                                        wordStream.read(buffer, 0, length);
                                        if(index < (zeroIndex.size()-2)){
                                            // The skip covers the '\0' and the 8 binary bytes, 9
                                            // for every entry, which leaves the stream at the
                                            // start of the next word.
                                            skip = zeroIndex.get(index + 2) - zeroIndex.get(index + 1);
                                            IOUtils.skip(wordStream, skip);
                                        }
                                        // Words are decoded as UTF-8, so length counts bytes and a
                                        // multi-byte character adds each of its bytes.
                                        statement.bindString(1, new String(buffer, 0, length, "UTF-8"));
                                        statement.execute();
                                        // Clearing the bindings lets the one compiled statement be
                                        // reused for the next word.
                                        statement.clearBindings();
                                    }

                                    db.setTransactionSuccessful();
                                } finally {
                                    db.endTransaction();
                                    // The database is closed once per dictionary here, so the next
                                    // dictionary calls getWritableDatabase again.
                                    db.close();

                                    inputStream_idx.close();
                                    wordStream.close();
                                }

                            }catch (Exception e) { Log.e("DA Restore", e.toString()); }
                            
                        }
                        
                    }
                    
                }
                
            }

            // The list is saved once after the scan, and only when a book was appended, so a run
            // that finds nothing new leaves the saved file as it was.
            if(changed)
                GsonUtils.saveRecyclerList(context, pref, listDict, Util.DICT_PATH(pref, context));
            
        }
        
    }
    

    /**
     * Unlike Restore, it publishes String progress, so the dialog names the book being handled.
     */
    private class Add extends AsyncTask<Void, String, Void>{

        ProgressDialog progressDialog;
        DatabaseHelper db = new DatabaseHelper(context);
        /**
         * Filled from the current .ifo; book also feeds the progress message and the skip toast.
         */
        String display, version, book;
        PowerManager.WakeLock wakeLock;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            context.startService(new Intent(context, ExtractService.class));

            progressDialog = ProgressDialog.show(context, "Please Wait...", "Moving and/or indexing dictionaries");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);

            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, Common.TAG);
            wakeLock.acquire();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Scans the same folders as Restore, in the same order, so books that Add indexes are
            // found again by Restore.
            File dictdata = new File(pref.getString("pathDictData", Environment.getExternalStorageDirectory().getPath() + File.separator + "dictdata"));

            add(new File(Util.BASE_PATH(pref, context)));
            
            if(dictdata.exists())
                add(dictdata);
            
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread and shows the message that add passed to publishProgress.
            progressDialog.setMessage(values[0]);
        }

        @Override
        protected void onPostExecute(Void s) {
            super.onPostExecute(s);

            progressDialog.dismiss();
            wakeLock.release();
            context.stopService(new Intent(context, ExtractService.class));

            // Shown even when some folders failed, because add logs each error and goes on instead
            // of passing it up.
            Toast.makeText(context, "Dictionaries added and indexed", Toast.LENGTH_SHORT).show();
        }
        
        private void add(File folder){

            // isIdx and isGidx are per subfolder and reset for each one below; changed covers the
            // whole scan.
            boolean isIdx = false, isGidx = false, changed = false;

            // Loaded fresh on each call, so the dictdata pass sees any books the base-path pass
            // has just saved.
            List<RecyclerItem> listDict = GsonUtils.loadRecyclerList(Util.DICT_PATH(pref, context));
            List<String> listDictBook = new ArrayList<>();

            for(RecyclerItem item : listDict)
                listDictBook.add(item.item3);
            
            for(File file : folder.listFiles()){

                if(file.isDirectory()){

                    isIdx = false;
                    isGidx = false;

                    // A folder qualifies only if some name contains ".idx" and none contains
                    // ".gidx"; once a .gidx is seen, isIdx is cleared and cannot be set again in
                    // any listing order. A ".gidx" name does not itself contain ".idx".
                    for(String name : file.list()){
                        if(!isGidx && name.contains(".idx"))
                            isIdx = true;
                        if(name.contains(".gidx")){
                            isIdx = false;
                            isGidx = true;
                        }
                    }

                    // A folder that already has a .gidx counts as indexed and is skipped here.
                    if(isIdx){

                        try{

                            boolean process = false;
                            
                            // Uses the first file Util.filterFile returns for "ifo"; if it returns
                            // none, get(0) throws and the catch below skips the folder.
                            List<File> listFile = Util.filterFile(file, new ArrayList<File>(), "ifo");
                            File ifo = listFile.get(0);
                            BufferedReader reader = new BufferedReader(new FileReader(ifo));

                            String line, name_book = "";
                            version = "";
                            
                            // Only the first '=' splits a line, so "bookname=A=B" yields the name
                            // "A=B".
                            while ((line = reader.readLine()) != null){

                                if (line.startsWith("bookname="))
                                    name_book = line.substring(line.indexOf("=") + 1);

                                if (line.startsWith("version=")){
                                    version = line.substring(line.indexOf("=") + 1);
                                }
                            }

                            display = name_book;
                            book = name_book;
                            
                            reader.close();
                            
                            // The book name becomes both a folder name and a file name, so it is
                            // checked before any file is renamed.
                            if(!isSingleName(name_book))
                                throw new IOException("Invalid book name: " + name_book);

                            RecyclerItem item = new RecyclerItem(display, version, book);
                            
                            // listDictBook is updated straight away, so a second folder with the
                            // same book name in this scan is treated as already available.
                            if(!listDictBook.contains(name_book)) {
                                listDictBook.add(name_book);
                                process = true;
                            }

                            if(process) {
                                
                                // Handed to onProgressUpdate, which shows it in the progress
                                // dialog.
                                publishProgress("Moving and/or indexing "+book);
                                
                                File idx;
                                String pathBook;
                                
                                // With prefDictData off, the files move into a folder named after
                                // the book under the base path; with it on, they are renamed
                                // inside their own folder.
                                if(!pref.getBoolean("prefDictData", false)){
                                    
                                    pathBook = Util.BASE_PATH(pref, context)+File.separator+name_book;
                                    // The result of mkdir is not checked; if the folder is
                                    // missing, the rename just below fails and throws.
                                    new File(pathBook).mkdir();
                                    if(!ifo.renameTo(new File(pathBook+File.separator+name_book+".ifo")))
                                        throw new IOException("Cannot move " + ifo);
                                    
                                    listFile = Util.filterFile(file, new ArrayList<File>(), "idx");
                                    // Each file takes the book name plus a fixed extension, e.g.
                                    // book Foo gives Foo.ifo, Foo.idx and Foo.dict.dz or Foo.dict.
                                    if(!listFile.get(0).renameTo(new File(pathBook+File.separator+name_book+".idx")))
                                        throw new IOException("Cannot move " + listFile.get(0));
                                    
                                    listFile = Util.filterFile(file, new ArrayList<File>(), "dz");
                                    // A .dz file is preferred; a plain dict file is looked for
                                    // only when there is no .dz, and having neither is allowed.
                                    if(listFile.size() > 0) {
                                        if(!listFile.get(0).renameTo(new File(pathBook+File.separator+name_book+".dict.dz")))
                                            throw new IOException("Cannot move " + listFile.get(0));
                                    }
                                    else {
                                        listFile = Util.filterFile(file, new ArrayList<File>(), "dict");
                                        if(listFile.size() > 0 && !listFile.get(0).renameTo(new File(pathBook+File.separator+name_book+".dict")))
                                            throw new IOException("Cannot move " + listFile.get(0));
                                    }
                                    
                                    // This runs after every rename has succeeded, so only leftovers
                                    // are deleted; a failed rename throws before it.
                                    Util.deleteRecursive(file);

                                }else{
                                    pathBook = file.getPath();
                                    // Rename results are not checked in this branch, and the files
                                    // stay in the folder itself, which becomes pathBook.
                                    ifo.renameTo(new File(pathBook+File.separator+name_book+".ifo"));

                                    listFile = Util.filterFile(file, new ArrayList<File>(), "idx");
                                    listFile.get(0).renameTo(new File(pathBook+File.separator+name_book+".idx"));

                                    listFile = Util.filterFile(file, new ArrayList<File>(), "dz");
                                    if(listFile.size() > 0)
                                        listFile.get(0).renameTo(new File(pathBook+File.separator+name_book+".dict.dz"));
                                    else {
                                        listFile = Util.filterFile(file, new ArrayList<File>(), "dict");
                                        if(listFile.size() > 0)
                                            listFile.get(0).renameTo(new File(pathBook+File.separator+name_book+".dict"));
                                    }
                                }

                                // The .idx is opened under its new name in pathBook, whichever
                                // branch ran.
                                idx = new File(pathBook+File.separator+name_book+".idx");
                                
                                BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(idx));

                                StringBuilder stringBuilder = new StringBuilder();
                                int i;

                                while ((i = inputStream.read()) != -1)
                                    stringBuilder.append((char) i);

                                List<Integer> offset = new ArrayList<>();
                                List<Integer> zeroIndex = new ArrayList<>();

                                int off = 0;
                                // offset records where each entry starts: 0, then 9 bytes past
                                // each '\0'. zeroIndex is built in the same way as in Restore.
                                offset.add(off);
                                zeroIndex.add(off);

                                // each entry: word, '\0', then 8 bytes of offset and size
                                while ((off = stringBuilder.indexOf("\0", off)) != -1){
                                    zeroIndex.add(off);
                                    off += 9; 
                                    // For the 23-byte example with "ab" and "cde", offset ends as
                                    // [0, 11, 23]; the last value is the end of the file, so
                                    // offset has one more element than there are words.
                                    offset.add(off);
                                    zeroIndex.add(off);
                                }

                                inputStream.close();

                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                DataOutputStream dos = new DataOutputStream(bos);

                                // writeInt stores each offset as 4 big-endian bytes, so [0, 11,
                                // 23] becomes a 12-byte .gidx in which element k sits at byte 4 *
                                // k.
                                for(int wordStart : offset)
                                    dos.writeInt(wordStart);

                                dos.flush();
                                dos.close();

                                byte[] buffer = bos.toByteArray();

                                // The .gidx is written before the words are inserted, so a book
                                // whose insert fails still has a .gidx; the next Add skips it, and
                                // Restore lists and indexes it.
                                BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(pathBook+File.separator+name_book+".gidx"));
                                outputStream.write(buffer);
                                outputStream.flush();
                                outputStream.close();

                                String sql = "INSERT OR REPLACE INTO words ( word ) VALUES ( ? )";

                                // This local db shadows the field, which is why the DatabaseHelper
                                // is reached as this.db.
                                SQLiteDatabase db = this.db.getWritableDatabase();
                                db.beginTransaction();

                                SQLiteStatement statement = db.compileStatement(sql);

                                // Uses the same read-and-skip walk as Restore, so [0, 2, 11, 14,
                                // 23] inserts "ab" and then "cde".
                                BufferedInputStream wordStream = new BufferedInputStream(new FileInputStream(idx));

                                // A book that fails ends its transaction and closes the database and
                                // the stream, so the books after it are still committed.
                                try {
                                    int index, length, skip;
                                    byte[] wordBuffer = new byte[256];

                                    for(index = 0; index < (zeroIndex.size() - 1); index = index + 2){
                                        length = zeroIndex.get(index + 1) - zeroIndex.get(index);
                                        wordStream.read(wordBuffer, 0, length);
                                        if(index < (zeroIndex.size()-2)){
                                            skip = zeroIndex.get(index + 2) - zeroIndex.get(index + 1);
                                            IOUtils.skip(wordStream, skip);
                                        }
                                        statement.bindString(1, new String(wordBuffer, 0, length, "UTF-8"));
                                        statement.execute();
                                        statement.clearBindings();
                                    }

                                    db.setTransactionSuccessful();
                                } finally {
                                    db.endTransaction();
                                    db.close();
                                    wordStream.close();
                                }

                                // Listed only once moved and indexed, so a book that failed is
                                // not taken as available.
                                listDict.add(item);
                                changed = true;
                            
                            }else{
                                
                                // add runs on the background thread, so the toast is posted to the
                                // UI thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(), book + " already available. Skipping.", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                
                            }
                            
                        }catch (Exception e) { Log.e("DA Add", e.toString()); }
                    }
                }
            }

            // Saved once after this folder's loop; since the dictdata call reloads the list at its
            // start, this save is what lets it see the base-path books.
            if(changed)
                GsonUtils.saveRecyclerList(context, pref, listDict, Util.DICT_PATH(pref, context));
            
        }
    }

}
