/*
 * Imports a dictionary packed as a .tar.bz2 or .tar.gz archive. run() starts Task, which shows a
 * progress dialog, starts ExtractService and holds a wake lock while execute runs on a background
 * thread. execute unpacks the archive into a temp folder and moves the .ifo, .idx and dictionary
 * data files into a folder named after the bookname. It then writes a .gidx file of record offsets
 * and inserts each headword into the words table. On success the task asks for a display name,
 * adds the dictionary to the saved list and broadcasts so the settings list refreshes.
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
import android.os.AsyncTask;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belledor.dictaide.helper.MaterialDialogCustom;
import com.belledor.dictaide.helper.database.DatabaseHelper;
import com.belledor.dictaide.helper.recycler.RecyclerItem;
import com.belledor.dictaide.utils.GsonUtils;
import com.belledor.dictaide.utils.Util;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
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
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class Extract {
    private static String TAG = "DA Extract";
    RandomAccessFile index, gIndex;
    Context context;
    SharedPreferences pref;
    DatabaseHelper db;
    /**
     * Byte offsets in the .idx where each record starts, plus a last entry equal to the file
     * length; this list is what gets written to .gidx.
     */
    List<Integer> wordIndexList;
    /**
     * Alternating offsets: a (word start, zero terminator) pair for each record, then one trailing
     * end offset, so the insert loop walks it in steps of two.
     */
    List<Integer> zeroIndexList;
    List<RecyclerItem> dictList;
    /**
     * Filled by execute from the .ifo and read by editDisplayName, so the dialog must follow a
     * successful execute.
     */
    String display, version, book;
    private String path;

    /**
     * The saved dictionary list is loaded here, so editDisplayName appends to the list as it stood
     * when the import began.
     */
    public Extract(Context context, String path) {
        this.context = context;
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        this.path = path;
        index = null;
        gIndex = null;
        db = new DatabaseHelper(context);
        dictList = GsonUtils.loadRecyclerList(Util.DICT_PATH(pref, context));
        wordIndexList = new ArrayList<>();
        zeroIndexList = new ArrayList<>();
    }

    /**
     * Returns at once; the work and the dialog that follows happen through Task.
     */
    public void run() {
        new Task().execute(path);
    }

    /**
     * Runs on the background thread; any failure is logged and returns false, so the caller shows
     * no name dialog.
     */
    public boolean execute(String pathZip) {
        try {
            Log.e("Clock", "Start");
            File folderTemp = new File(Util.TEMP_PATH(pref, context));
            if (!folderTemp.exists())
                folderTemp.mkdirs();

            BZip2CompressorInputStream inputBZip = null;
            GzipCompressorInputStream inputGZip = null;
            TarArchiveInputStream inputTar = null;
            // The format is chosen by suffix only; any other suffix leaves inputTar null, and the
            // exception from the loop below reaches the catch, so execute returns false.
            if (pathZip.endsWith("bz2")) {
                inputBZip = new BZip2CompressorInputStream(new BufferedInputStream(new FileInputStream(pathZip)));
                inputTar = new TarArchiveInputStream(inputBZip);
            } else if (pathZip.endsWith("gz")) {
                inputGZip = new GzipCompressorInputStream(new BufferedInputStream(new FileInputStream(pathZip)));
                inputTar = new TarArchiveInputStream(inputGZip);
            }

            ArchiveEntry archiveEntry;
            while ((archiveEntry = inputTar.getNextTarEntry()) != null) {
                File newFile = new File(Util.TEMP_PATH(pref, context), archiveEntry.getName());
                // Entries whose resolved path falls outside the temp folder, such as "../x", are
                // skipped rather than written.
                if (!isInside(folderTemp, newFile))
                    continue;
                if (archiveEntry.isDirectory())
                    newFile.mkdir();
                else {
                    BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(newFile));
                    // Copies only the current entry, because the tar stream reports end of data at
                    // each entry's boundary.
                    IOUtils.copy(inputTar,outputStream);
                    outputStream.flush();
                    outputStream.close();
                }
            }

            if (inputBZip != null)
                inputBZip.close();
            if (inputGZip != null)
                inputGZip.close();
            inputTar.close();
            Log.e("Clock", "Extract");

            // Takes the first .ifo found; an empty result makes get(0) throw and the import fail.
            File ifo = Util.filterFile(folderTemp, new ArrayList<>(), "ifo").get(0);
            BufferedReader br = new BufferedReader(new FileReader(ifo));
            String line, name = "";
            // A later bookname= or version= line overrides an earlier one; without a bookname
            // line, name stays empty.
            while ((line = br.readLine()) != null) {
                if (line.startsWith("bookname="))
                    name = line.substring(line.indexOf("=") + 1);
                if (line.startsWith("version="))
                    version = line.substring(line.indexOf("=") + 1);
            }
            display = name;
            book = name;
            br.close();
            File folderDict = new File(Util.BASE_PATH(pref, context), name);
            // Rejects a bookname that resolves outside the base folder, such as one starting with
            // "../".
            if (!isInside(new File(Util.BASE_PATH(pref, context)), folderDict))
                throw new IOException("Invalid dictionary name: " + name);
            folderDict.mkdir();
            // Prefix shared by all moved files; for example, name Oxford gives
            // BASE/Oxford/Oxford., so the files become Oxford.ifo, Oxford.idx and Oxford.gidx.
            String pathNewCommon = folderDict.getPath() + File.separator + folderDict.getName() + ".";
            ifo.renameTo(new File(pathNewCommon + "ifo"));

            File idx = Util.filterFile(folderTemp, new ArrayList<>(), "dx").get(0);
            idx.renameTo(new File(pathNewCommon + "idx"));

            // Compressed .dict.dz data is preferred; a plain .dict file is moved only when no dz
            // file is found.
            List<File> files = Util.filterFile(folderTemp, new ArrayList<>(), "dz");
            if (files.size() > 0)
                files.get(0).renameTo(new File(pathNewCommon + "dict.dz"));
            else {
                files = Util.filterFile(folderTemp, new ArrayList<>(), "dict");
                if (files.size() > 0)
                    files.get(0).renameTo(new File(pathNewCommon + "dict"));
            }

            // Removes the temp folder together with whatever was not moved out of it.
            Util.deleteRecursive(folderTemp);
            Log.e("Clock", "Move");

            idx = new File(pathNewCommon + "idx");
            // Each byte becomes one char, so char positions in builder equal byte offsets in the
            // file, which the later reads and skips rely on.
            BufferedInputStream bufIn = new BufferedInputStream(new FileInputStream(idx));
            StringBuilder builder = new StringBuilder();
            int c;
            while ((c = bufIn.read()) != -1) {
                builder.append((char) c);
            }

            // Example: a file holding ab, a zero byte, 8 bytes, then cde, a zero byte, 8 bytes (23
            // bytes in all) has terminators at 2 and 14, giving wordIndexList [0, 11, 23] and
            // zeroIndexList [0, 2, 11, 14, 23].
            int runner = 0;
            wordIndexList.add(0);
            zeroIndexList.add(0);
            while (true) {
                // The search resumes past each record's 8 offset bytes, so a zero byte among them
                // is not taken for a terminator.
                runner = builder.indexOf("\0", runner);
                if (runner == -1)
                    break;
                zeroIndexList.add(runner);
                // The next record starts 9 past the terminator: the zero byte itself plus the 8
                // bytes after it.
                wordIndexList.add(runner = runner + 9);
                zeroIndexList.add(runner);
            }
            bufIn.close();

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            // DataOutputStream writes each offset as a big-endian 4-byte int, so [0, 11, 23]
            // becomes 12 bytes.
            for (int pos : wordIndexList) dataStream.writeInt(pos);
            dataStream.flush();
            dataStream.close();
            byte[] result = byteStream.toByteArray();
            BufferedOutputStream bufOut = new BufferedOutputStream(new FileOutputStream(pathNewCommon + "gidx"));
            bufOut.write(result);
            bufOut.flush();
            bufOut.close();
            Log.e("Clock", "idx");

            String query = "INSERT OR REPLACE INTO words ( word ) VALUES ( ? )";
            SQLiteDatabase sqDatabase = db.getWritableDatabase();
            // All inserts share one transaction; if anything throws before
            // setTransactionSuccessful, endTransaction rolls every insert back.
            sqDatabase.beginTransaction();
            SQLiteStatement sqStatement = sqDatabase.compileStatement(query);
            bufIn = new BufferedInputStream(new FileInputStream(idx));
            // A failure ends the transaction and closes the database and the stream, so neither
            // stays locked or open.
            try {
                // A word longer than 256 bytes makes the read throw, which fails the whole import.
                byte[] wordBuffer = new byte[256];
                int size;
                // With the example list, i takes 0 and then 2: it reads 2 bytes (ab), skips 11 - 2
                // = 9, reads 3 bytes (cde) and skips 23 - 14 = 9; the trailing end offset is never
                // used as a start.
                for (int i = 0; i < zeroIndexList.size() - 1; i += 2) {
                    size = zeroIndexList.get(i + 1) - zeroIndexList.get(i);
                    bufIn.read(wordBuffer, 0, size);
                    if (i < zeroIndexList.size() - 2)
                        IOUtils.skip(bufIn, zeroIndexList.get(i + 2) - zeroIndexList.get(i + 1));
                    // Decodes exactly the word bytes, without the terminator, as UTF-8.
                    sqStatement.bindString(1, new String(wordBuffer, 0, size, "UTF-8"));
                    sqStatement.execute();
                    sqStatement.clearBindings();
                }
                sqDatabase.setTransactionSuccessful();
            } finally {
                sqDatabase.endTransaction();
                sqDatabase.close();
                bufIn.close();
            }
            Log.e("Clock", "Stop");
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return false;
        }
    }

    /**
     * Compares canonical paths, so ".." and symlinks are resolved first; appending the separator
     * keeps base /tmp from matching /tmp2/x.
     */
    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
    }

    /**
     * Shows a non-cancelable dialog prefilled with the bookname; confirming is the only way out,
     * and it records the dictionary.
     */
    private void editDisplayName() {
        AlertDialog.Builder dialog = MaterialDialogCustom.basic(context, -1, -1, true);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(35, 20, 20, 10);
        final EditText editText = new EditText(context);
        editText.setLayoutParams(params);
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setHint(R.string.dict_display_name);
        editText.setHintTextColor(Color.parseColor("#919191"));
        editText.setText(display);
        editText.setTextColor(context.getResources().getColor(R.color.black_58));
        layout.addView(editText);
        dialog.setView(layout);
        dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Empty or one-character text keeps the bookname as the display name.
                if (editText.getText().length() > 1)
                    display = editText.getText().toString();
                RecyclerItem item = new RecyclerItem(display, version, book);
                // An item already present by RecyclerItem equality is not added again, and then no
                // save or broadcast happens.
                if (!dictList.contains(item)) {
                    dictList.add(0, item);
                    GsonUtils.saveRecyclerList(context, pref, dictList, Util.DICT_PATH(pref, context));
                    context.sendBroadcast(new Intent(context, SettingsDict.NotifyAdapter.class));
                }
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * The String result is null on success and otherwise holds the message to toast.
     */
    protected class Task extends AsyncTask<String, Void, String> {
        String result;
        ProgressDialog progressDialog;
        PowerManager.WakeLock wakeLock;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The partial wake lock keeps the CPU running if the screen turns off during
            // extraction.
            context.startService(new Intent(context, ExtractService.class));
            progressDialog = ProgressDialog.show(context, "Please Wait...", "Extracting and indexing dictionary");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.acquire();
        }

        @Override
        protected String doInBackground(String... pathZip) {
            // execute runs off the UI thread here; result stays null when it succeeds.
            if (!Extract.this.execute(pathZip[0]))
                result = "Import failed";
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            wakeLock.release();
            // Release and stop mirror onPreExecute; they run even if execute failed, and then the
            // failure is shown instead of the name dialog.
            context.stopService(new Intent(context, ExtractService.class));
            progressDialog.dismiss();
            if (s == null)
                editDisplayName();
            else
                Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
        }
    }
}
