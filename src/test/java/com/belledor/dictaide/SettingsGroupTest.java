/*
 * Tests the dictionary group screen, SettingsGroup, and holds helpers that the other settings
 * tests share. idle drains the main looper, touch sends one synthetic touch event, laidOut gives
 * the window a 480 x 800 layout, and find searches a view tree depth first for the first view of a
 * type. A single test seeds three dictionaries, adds two groups through the fab dialog and edits
 * one by tapping its row. It then swipes one away and restores it from the Snackbar, drags a row
 * by its handle, and checks that pausing saves the list. Each step relies on the order the one
 * before left.
 */
package com.belledor.dictaide;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.belledor.dictaide.helper.recycler.RecyclerItem;
import com.belledor.dictaide.utils.GsonUtils;
import com.belledor.dictaide.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsGroupTest {

    static void idle() {
        // Runs the tasks queued on the main looper that are due now, so dialogs, toasts and
        // adapter updates take effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; the final 0 leaves the meta state empty.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to the pool once it has been dispatched.
        event.recycle();
    }

    /**
     * Lays out the whole window of the recycler, as the screen is shown, at 480 x 800.
     */
    static RecyclerView laidOut(RecyclerView recycler) {
        // The root, not the recycler alone, is measured and laid out, so rows get positions for
        // getTop and getLocationInWindow to read.
        View root = recycler.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return recycler;
    }

    private static void fillGroupDialog(String name, int... dictionaries) {
        // Fills whichever dialog opened last, for adding and editing alike.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        ListView list = dialog.getListView();
        // Each click toggles the item at that position in the dialog's list.
        for (int i : dictionaries)
            list.performItemClick(null, i, i);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Depth first: the view itself, then each child's subtree in order; null if nothing
        // matches.
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void groupsAreAddedEditedRemovedRestoredDraggedAndSaved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Three dictionaries, One, Two and Three; their third fields, one, two and three, are what
        // groups keep in item3.
        GsonUtils.saveRecyclerList(context, pref, Arrays.asList(new RecyclerItem("One", "2", "one"),
                new RecyclerItem("Two", "2", "two"), new RecyclerItem("Three", "2", "three")), Util.DICT_PATH(pref, context));
        ActivityController<SettingsGroup> controller = Robolectric.buildActivity(SettingsGroup.class).setup();
        SettingsGroup activity = controller.get();

        activity.findViewById(R.id.fab).performClick();
        // Positions 0 and 2 pick One and Three.
        fillGroupDialog("Mine", 0, 2);
        assertEquals(1, activity.listGroup.size());
        RecyclerItem group = activity.listGroup.get(0);
        assertEquals("Mine", group.item1);
        // item2 and item3 hold JSON lists of the chosen dictionaries' first and third fields.
        assertEquals(Arrays.asList("One", "Three"), GsonUtils.jsonToArrayList(group.item2));
        assertEquals(Arrays.asList("one", "three"), GsonUtils.jsonToArrayList(group.item3));
        activity.findViewById(R.id.fab).performClick();
        // The new group, Second, goes to the top, which moves Mine to row 1.
        fillGroupDialog("Second", 1);

        // A tap on the second row opens it for editing; its dictionaries stay checked.
        RecyclerView recycler = laidOut(activity.recyclerView);
        View row = recycler.getChildAt(1);
        // Down and up at the same spot, 10 px into the row, make a tap.
        touch(recycler, MotionEvent.ACTION_DOWN, 20, row.getTop() + 10);
        touch(recycler, MotionEvent.ACTION_UP, 20, row.getTop() + 10);
        // Mine had One and Three checked; clicking position 1 adds Two, giving all three in list
        // order.
        fillGroupDialog("Mine edited", 1);
        assertEquals("Mine edited", activity.listGroup.get(1).item1);
        assertEquals(Arrays.asList("One", "Two", "Three"), GsonUtils.jsonToArrayList(activity.listGroup.get(1).item2));

        // Swiped away, then back through the Snackbar's Restore.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(activity.itemTouchHelper))
                .onSwiped(laidOut(recycler).findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        // Swiping position 0 to the left removes Second and leaves one group, until the Snackbar's
        // action puts Second back at position 0.
        idle();
        assertEquals(1, activity.listGroup.size());
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals("Second", activity.listGroup.get(0).item1);

        // A drag from the handle of the first row, down past the second, reorders the groups.
        recycler = laidOut(recycler);
        // The handle of row 0, which holds Second again after the restore.
        View handle = recycler.getChildAt(0).findViewById(R.id.handle);
        int[] at = new int[2], origin = new int[2];
        handle.getLocationInWindow(at);
        recycler.getLocationInWindow(origin);
        // The handle's position relative to the recycler, 2 px inside its top-left corner, because
        // the touch coordinates are in the recycler's own space.
        float x = at[0] - origin[0] + 2, y = at[1] - origin[1] + 2;
        touch(recycler, MotionEvent.ACTION_DOWN, x, y);
        // Twenty moves of 10 px carry the finger 200 px down, past the next row.
        for (int i = 1; i <= 20; i++)
            touch(recycler, MotionEvent.ACTION_MOVE, x, y + i * 10);
        touch(recycler, MotionEvent.ACTION_UP, x, y + 200);
        idle();
        List<RecyclerItem> groups = activity.listGroup;
        // Mine edited now comes first, so Second moved below it.
        assertEquals("Mine edited", groups.get(0).item1);

        // Pausing the activity writes the groups; the file read back must equal the list in
        // memory.
        controller.pause();
        assertEquals(groups, GsonUtils.loadRecyclerList(Util.GROUP_PATH(pref, context)));
    }
}
