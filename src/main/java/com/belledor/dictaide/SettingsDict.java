package com.belledor.dictaide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.belledor.dictaide.helper.recycler.RecyclerAdapterDict;
import com.belledor.dictaide.helper.recycler.RecyclerItem;
import com.belledor.dictaide.utils.GsonUtils;
import com.belledor.dictaide.utils.Util;
import com.nononsenseapps.filepicker.Utils;

import java.util.Collections;
import java.util.List;

/**
 * The dictionary list: reorder by the handle, import an archive with the FAB.
 */
public class SettingsDict extends AppCompatActivity implements RecyclerAdapterDict.OnStartDragListener {
    private static final int PICK_ARCHIVE = 1;
    private static SettingsDict open;

    Context context;
    SharedPreferences pref;
    List<RecyclerItem> listDict;
    RecyclerView recyclerView;
    RecyclerAdapterDict adapter;
    ItemTouchHelper itemTouchHelper;

    /**
     * Extract sends this once it has saved the list; the open list screen reloads from the file.
     */
    public static class NotifyAdapter extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (open != null)
                open.loadList();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        setContentView(R.layout.activity_settings_dict);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        loadList();

        itemTouchHelper = new ItemTouchHelper(
                new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                        int positionFrom = viewHolder.getAdapterPosition();
                        int positionTo = target.getAdapterPosition();
                        Collections.swap(listDict, positionFrom, positionTo);
                        adapter.notifyItemMoved(positionFrom, positionTo);
                        return false;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                    }

                    @Override
                    public boolean isLongPressDragEnabled() {
                        return false;
                    }
                });
        itemTouchHelper.attachToRecyclerView(recyclerView);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.startAnimation(AnimationUtils.loadAnimation(this, R.anim.open_slide_down));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, FilePickerActivity.class);
                intent.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_FILE);
                intent.putExtra(FilePickerActivity.EXTRA_START_PATH, Environment.getExternalStorageDirectory().getPath());
                startActivityForResult(intent, PICK_ARCHIVE);
            }
        });
        open = this;
    }

    void loadList() {
        listDict = GsonUtils.loadRecyclerList(Util.DICT_PATH(pref, context));
        adapter = new RecyclerAdapterDict(listDict, this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_ARCHIVE && resultCode == RESULT_OK)
            new Extract(this, Utils.getFileForUri(Utils.getSelectedFilesFromResult(data).get(0)).getPath()).run();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    protected void onPause() {
        super.onPause();
        GsonUtils.saveRecyclerList(context, pref, listDict, Util.DICT_PATH(pref, context));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (open == this)
            open = null;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.slide_right);
    }
}
