/*
 * Lets the user build, edit, reorder and delete dictionary groups, keeping them in listGroup,
 * which is loaded from the group JSON file in onCreate and written back in onPause. The
 * RecyclerView adapter holds that same list, so every change is made on the list first and then
 * announced with a notify call. Tapping a row, or the floating button with a blank item, opens
 * editGroup, which builds the group from checked entries of listDict. Swiping calls removeGroup,
 * which offers a Restore action. Dragging swaps neighbouring rows, and the banner ad is paused,
 * resumed and destroyed with the activity.
 */
package com.belledor.dictaide;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belledor.dictaide.helper.MaterialDialogCustom;
import com.belledor.dictaide.helper.recycler.RecyclerAdapterDict;
import com.belledor.dictaide.helper.recycler.RecyclerItem;
import com.belledor.dictaide.helper.recycler.RecyclerItemClickListener;
import com.belledor.dictaide.helper.recycler.RecyclerScroll;
import com.belledor.dictaide.utils.GsonUtils;
import com.belledor.dictaide.utils.Util;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SettingsGroup extends AppCompatActivity implements RecyclerAdapterDict.OnStartDragListener {

    Context                          context;
    Toolbar                          toolbar;
    RecyclerView                     recyclerView;
    RecyclerAdapterDict              adapter;
    FloatingActionButton             fab;
    ItemTouchHelper itemTouchHelper;
    SharedPreferences pref;
    /**
     * Every dictionary; editGroup uses item1 as the name shown in the check list and item3 as the
     * path stored in the group.
     */
    List<RecyclerItem>               listDict;
    /**
     * Groups on screen; the adapter holds this same list, and it is only persisted in onPause.
     */
    List<RecyclerItem>               listGroup;
    AdView                           adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        setContentView(R.layout.activity_settings_dict);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        recyclerView = findViewById(R.id.recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        listDict = GsonUtils.loadRecyclerList(Util.DICT_PATH(pref, context));
        listGroup = GsonUtils.loadRecyclerList(Util.GROUP_PATH(pref, context));
        // The adapter gets listGroup itself, not a copy, so the swaps, inserts and removals below
        // are visible once notified.
        adapter = new RecyclerAdapterDict(listGroup, SettingsGroup.this);
        recyclerView.setAdapter(adapter);

        // Dragging is allowed up and down, and a swipe either left or right deletes the row.
        ItemTouchHelper.Callback callback =
                new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP|ItemTouchHelper.DOWN, ItemTouchHelper.LEFT|ItemTouchHelper.RIGHT) {
                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                        // The move is applied by swapping the two rows in listGroup; dragging row
                        // 2 onto row 1 swaps indices 2 and 1 and tells the adapter. The returned
                        // false only tells ItemTouchHelper not to call onMoved.
                        int positionFrom = viewHolder.getAdapterPosition();
                        int positionTo   = target.getAdapterPosition();
                        Collections.swap(listGroup, positionFrom, positionTo);
                        adapter.notifyItemMoved(positionFrom, positionTo);
                        return false;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                        removeGroup(viewHolder.getAdapterPosition());
                    }

                    // Long press does not start a drag; drags begin only through onStartDrag,
                    // which the adapter calls because this activity is its drag listener.
                    @Override
                    public boolean isLongPressDragEnabled() {
                        return false;
                    }
                };

        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, View view, int position) {
                // Passing the position makes Confirm replace the group at that index instead of
                // inserting a new one.
                editGroup(listGroup.get(position), position);
            }
        }));

        Animation openSlide = AnimationUtils.loadAnimation(this, R.anim.open_slide_down);
        fab = findViewById(R.id.fab);
        fab.startAnimation(openSlide);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addGroup();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerScroll() {
            @Override
            public void show() {
                fab.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
            }

            @Override
            public void hide() {
                // Moving down by the button height plus 40 px puts it fully below its resting
                // place while scrolling.
                fab.animate().translationY(fab.getHeight()+40).setInterpolator(new AccelerateInterpolator(2)).start();
            }
        });

        LinearLayout adParent = findViewById(R.id.adParent);

        LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        adParams.gravity = Gravity.CENTER;

        adView = new AdView(context);
        adView.setLayoutParams(adParams);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("YOUR_AD_UNIT_ID");

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();

        adView.loadAd(adRequest);
        adParent.addView(adView);
    }

    private void addGroup() {
        // A position of -1 tells editGroup's Confirm handler to insert a new group at the top.
        editGroup(new RecyclerItem("", "", ""), -1);
    }

    /**
     * Rebuilt at the start of each editGroup call and filled by that dialog's Confirm handler.
     */
    List<String> dictName;
    List<String> groupName;
    List<String> groupPath;

    private void editGroup(final RecyclerItem recyclerItem, final int position) {
        AlertDialog.Builder builder = MaterialDialogCustom.basic(context, -1, -1, true);

        final EditText editText = new EditText(context);
        // item1 is the group name, so editing starts from the current name.
        editText.setText(recyclerItem.item1, TextView.BufferType.EDITABLE);
        editText.setTextColor(getResources().getColor(R.color.black_58));
        editText.setHint("Enter group name");
        editText.setHintTextColor(0xff919191);
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setPadding(Util.px(25.0, context), Util.px(10.0, context),
                Util.px(25.0, context), Util.px(10.0, context));
        editText.requestFocus();
        builder.setView(editText);

        dictName = new ArrayList<>();
        groupName = new ArrayList<>();
        groupPath = new ArrayList<>();

        for (RecyclerItem item : listDict) {
            dictName.add(item.item1);
        }

        // item2 holds the group's dictionary names as JSON; they decide which boxes start checked.
        List<String> groupDicts = GsonUtils.jsonToArrayList(recyclerItem.item2);
        // checked is indexed like dictName; with dictionaries A, B, C and a group holding C it
        // starts as false, false, true.
        final boolean[] checked = new boolean[dictName.size()];
        for (int i = 0; i < dictName.size(); ++i)
            if (groupDicts.contains(dictName.get(i)))
                checked[i]=true;

        builder.setMultiChoiceItems(
                dictName.toArray(new CharSequence[dictName.size()]), checked,
                new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        if (isChecked==false)
                            checked[which]=false;
                    }
                });

        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Index i picks the name from dictName and the path from listDict, which works
                // because dictName was built from listDict in the same order.
                for (int i=0; i<checked.length; ++i) {
                    if (checked[i]) {
                        groupName.add(dictName.get(i));
                        groupPath.add(listDict.get(i).item3);
                    }
                }

                // A new group goes to index 0; an existing one is removed and re-added at the same
                // index, so its place in the list is kept.
                if (position<0) {
                    listGroup.add(0, new RecyclerItem(editText.getText().toString(),
                            groupName, groupPath));
                    adapter.notifyItemInserted(0);
                } else {
                    listGroup.remove(position);
                    listGroup.add(position, new RecyclerItem(editText.getText().toString(),
                            groupName, groupPath));
                    adapter.notifyDataSetChanged();
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    private void removeGroup(final int position) {
        // The removed item is kept so Restore can put it back at the same index.
        final RecyclerItem deleted = listGroup.get(position);
        listGroup.remove(position);
        adapter.notifyItemRemoved(position);

        Snackbar snackbar = Snackbar
                .make(findViewById(R.id.coordinatorLayout), "Group removed", Snackbar.LENGTH_LONG)
                .setActionTextColor(Color.WHITE)
                .setAction("Restore", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listGroup.add(position, deleted);
                        adapter.notifyItemInserted(position);
                    }
                });

        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundColor(0xFF383838);
        // snackbar_text is the Snackbar's own message view, recoloured to white to match the dark
        // background.
        TextView textView = snackBarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the help item is handled here; every item still reaches super.
        if (item.getItemId() == R.id.action_help) {
            String helpInfo = "\u2022 Here you can create dictionary groups which can be quickly " +
                    "accessed from the navigation panel for displaying content only from " +
                    "selected dictionaries.";
            AlertDialog.Builder builder = MaterialDialogCustom.basic(context, "", helpInfo, false);

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Called by the adapter, since long-press dragging is turned off in the callback.
        itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Group edits are written to disk only here, so any way of leaving the screen saves them.
        GsonUtils.saveRecyclerList(context, pref, listGroup, Util.GROUP_PATH(pref, context));
        adView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        adView.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        adView.destroy();
    }

    @Override
    public void finish() {
        super.finish();
        // No enter animation; the closing screen slides out to the right.
        overridePendingTransition(0, R.anim.slide_right);
    }
}
