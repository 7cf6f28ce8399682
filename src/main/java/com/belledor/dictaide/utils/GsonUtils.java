package com.belledor.dictaide.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.belledor.dictaide.helper.recycler.RecyclerItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves and loads the dictionary and group lists, and a group's name lists, as JSON.
 */
public class GsonUtils {

    private static final Gson gson = new Gson();

    /**
     * @return the list saved at path; an empty list when the file is missing or empty.
     */
    public static List<RecyclerItem> loadRecyclerList(String path) {
        List<RecyclerItem> list = null;
        if (new File(path).exists()) {
            try (Reader reader = new FileReader(path)) {
                list = gson.fromJson(reader, new TypeToken<List<RecyclerItem>>() {}.getType());
            } catch (IOException e) {
                Log.e("DA GsonUtils", e.toString());
            }
        }
        return list == null ? new ArrayList<RecyclerItem>() : list;
    }

    public static void saveRecyclerList(Context context, SharedPreferences pref, List<RecyclerItem> list, String path) {
        new File(path).getParentFile().mkdirs();
        try (Writer writer = new FileWriter(path)) {
            gson.toJson(list, writer);
        } catch (IOException e) {
            Log.e("DA GsonUtils", e.toString());
        }
    }

    public static String arrayListToJson(List<String> list) {
        return gson.toJson(list);
    }

    /**
     * @return the list in json; an empty list for empty text, as a new group passes.
     */
    public static List<String> jsonToArrayList(String json) {
        List<String> list = gson.fromJson(json, new TypeToken<List<String>>() {}.getType());
        return list == null ? new ArrayList<String>() : list;
    }
}
