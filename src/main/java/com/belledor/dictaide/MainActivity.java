package com.belledor.dictaide;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FilterQueryProvider;
import android.widget.TextView;

import com.belledor.dictaide.helper.database.DatabaseHelper;
import com.belledor.dictaide.helper.recycler.RecyclerAdapterExp;
import com.belledor.dictaide.helper.recycler.RecyclerItem;
import com.belledor.dictaide.utils.GsonUtils;
import com.belledor.dictaide.utils.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: suggestions from the word index as the user types, and a card per dictionary of
 * the default group that explains the chosen word.
 */
public class MainActivity extends AppCompatActivity {

    SharedPreferences pref;
    DatabaseHelper db;
    AutoCompleteTextView search;
    RecyclerAdapterExp adapter;
    List<RecyclerItem> cards = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        db = new DatabaseHelper(this);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));

        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RecyclerAdapterExp(this, cards);
        recyclerView.setAdapter(adapter);

        SimpleCursorAdapter suggestions = new SimpleCursorAdapter(this, android.R.layout.simple_dropdown_item_1line,
                null, new String[]{DatabaseHelper.KEY_WORD}, new int[]{android.R.id.text1}, 0);
        suggestions.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                return constraint == null ? null : db.getSuggestions(constraint.toString());
            }
        });
        suggestions.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                return cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_WORD));
            }
        });

        search = findViewById(R.id.search);
        search.setAdapter(suggestions);
        search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                lookup(search.getText().toString());
            }
        });
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId != EditorInfo.IME_ACTION_SEARCH)
                    return false;
                lookup(search.getText().toString());
                return true;
            }
        });
    }

    /**
     * One card for each dictionary of the default group (0: all of them) that has the word.
     */
    void lookup(String word) {
        List<RecyclerItem> listDict = GsonUtils.loadRecyclerList(Util.DICT_PATH(pref, this));
        List<RecyclerItem> listGroup = GsonUtils.loadRecyclerList(Util.GROUP_PATH(pref, this));
        int group = pref.getInt("groupDefault", 0);
        List<String> books = new ArrayList<>();
        for (RecyclerItem item : listDict)
            books.add(item.item3);
        if (group > 0 && group <= listGroup.size())
            books = GsonUtils.jsonToArrayList(listGroup.get(group - 1).item3);

        cards.clear();
        for (String book : books) {
            String explanation = new StarDict(Util.BASE_PATH(pref, this) + "/" + book + "/" + book).getExplanation(word)[1];
            if (explanation.length() > 0)
                cards.add(new RecyclerItem(title(book, listDict), explanation, book));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The dictionary's display name, styled by titleHeaderCard: 0 as saved, 1 first letter
     * capitalised, 2 all caps.
     */
    private String title(String book, List<RecyclerItem> listDict) {
        String title = book;
        for (RecyclerItem item : listDict)
            if (item.item3.equals(book))
                title = item.item1;
        switch (pref.getInt("titleHeaderCard", 2)) {
            case 1:
                return title.isEmpty() ? title : title.substring(0, 1).toUpperCase() + title.substring(1);
            case 2:
                return title.toUpperCase();
            default:
                return title;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings)
            startActivity(new Intent(this, SettingsActivity.class));
        return super.onOptionsItemSelected(item);
    }
}
