package com.belledor.dictaide;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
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

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Context context;
    private SharedPreferences pref;

    @Before
    public void writeDictionaries() throws Exception {
        context = RuntimeEnvironment.getApplication();
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        String base = Util.BASE_PATH(pref, context);
        Dicts.write(new File(base, "fruit"), "fruit", "fruit", false, true, "apple", "<b>a fruit</b>", "apricot", "an orange fruit");
        Dicts.write(new File(base, "tech"), "tech", "tech", true, true, "apple", "a company");
        GsonUtils.saveRecyclerList(context, pref, Arrays.asList(
                new RecyclerItem("fruit book", "2.4.2", "fruit"), new RecyclerItem("Tech", "2.4.2", "tech")), Util.DICT_PATH(pref, context));
        new DatabaseHelper(context).addWord(Arrays.asList("apple", "apricot", "banana"));
    }

    @Test
    public void typedPrefixSuggestsAndPickedWordShowsCards() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.search.setText("ap");
        for (int i = 0; i < 200 && activity.search.getAdapter().getCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, activity.search.getAdapter().getCount());

        activity.search.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        activity.search.setListSelection(0);
        activity.search.performCompletion();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("apple", activity.search.getText().toString());

        RecyclerView recycler = SettingsGroupTest.laidOut((RecyclerView) activity.findViewById(R.id.recycler));
        assertEquals(2, recycler.getAdapter().getItemCount());
        View card = recycler.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("FRUIT BOOK", ((TextView) card.findViewById(R.id.item1)).getText().toString());
        WebView webView = (WebView) card.findViewById(R.id.item2);
        assertEquals("<b>a fruit</b>", shadowOf(webView).getLastLoadData().data);
        assertEquals(94, webView.getSettings().getTextZoom());
        View second = recycler.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("a company", shadowOf((WebView) second.findViewById(R.id.item2)).getLastLoadData().data);
    }

    @Test
    public void defaultGroupAndTitleStyleApply() {
        List<String> names = Arrays.asList("Tech");
        List<String> books = Arrays.asList("tech");
        GsonUtils.saveRecyclerList(context, pref, Arrays.asList(
                new RecyclerItem("other", Arrays.asList("fruit book"), Arrays.asList("fruit")),
                new RecyclerItem("work", names, books)), Util.GROUP_PATH(pref, context));
        pref.edit().putInt("groupDefault", 2).putInt("titleHeaderCard", 1).putInt("valFont", 8).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.search.setText("apple");
        activity.search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView recycler = SettingsGroupTest.laidOut((RecyclerView) activity.findViewById(R.id.recycler));
        assertEquals(1, recycler.getAdapter().getItemCount());
        View card = recycler.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Tech", ((TextView) card.findViewById(R.id.item1)).getText().toString());
        assertEquals(100, ((WebView) card.findViewById(R.id.item2)).getSettings().getTextZoom());

        pref.edit().putInt("groupDefault", 0).putInt("titleHeaderCard", 0).commit();
        activity.lookup("apricot");
        recycler = SettingsGroupTest.laidOut((RecyclerView) activity.findViewById(R.id.recycler));
        assertEquals(1, recycler.getAdapter().getItemCount());
        assertEquals("fruit book", ((TextView) recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item1)).getText().toString());
    }
}
