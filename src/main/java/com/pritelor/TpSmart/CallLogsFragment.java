/*
 * Keeps a call log in a private SQLite file and shows it as a two-line list. record opens the
 * database, inserts one row and closes it again. queryDB reloads every row into rows, newest
 * first, and replaces the list adapter. The click handlers index rows by list position, so rows
 * and the adapter must always be rebuilt together, which queryDB does. A long press opens an
 * action mode whose Delete item removes that entry by its _id and then reloads the list.
 */
package com.pritelor.TpSmart;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The call-log tab: the calls CallActivity recorded, newest first. A tap hands the number to the
 * dialpad; a long press offers to delete the entry.
 */
public class CallLogsFragment extends Fragment {
    /**
     * Set when a long press opens the Delete mode and set back to null in onDestroyActionMode, so
     * it is non-null only while that mode is open.
     */
    public ActionMode mMode;
    private ListView list;
    private final ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();

    public static CallLogsFragment newInstance() {
        return new CallLogsFragment();
    }

    /**
     * Each caller gets its own connection and must close it. CREATE TABLE IF NOT EXISTS creates
     * the table on first use and does nothing after that.
     */
    static SQLiteDatabase openDB(Context context) {
        SQLiteDatabase db = context.openOrCreateDatabase("calllogs.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS call_logs (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
                + " time INTEGER, duration INTEGER, incoming INTEGER)");
        return db;
    }

    /** Records a finished call: its number, start time, duration in seconds and direction. */
    public static void record(Context context, String number, long time, int duration, boolean incoming) {
        SQLiteDatabase db = openDB(context);
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("time", time);
        values.put("duration", duration);
        // SQLite has no boolean column, so the direction is stored as 1 for incoming and 0 for
        // outgoing, and queryDB compares against 1 when reading it back.
        values.put("incoming", incoming ? 1 : 0);
        db.insert("call_logs", null, values);
        db.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(getActivity());
        list.setId(android.R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((OnCallRequestListener) getActivity()).onCallRequest(rows.get(position).get("number"));
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                mMode = getActivity().startActionMode(new ActionMode.Callback() {
                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        menu.add("Delete");
                        return true;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        SQLiteDatabase db = openDB(getActivity());
                        // The position is captured at the long press and mapped to the row's _id,
                        // so the database id, not the list index, decides which entry is deleted.
                        db.delete("call_logs", "_id = ?", new String[]{rows.get(position).get("id")});
                        db.close();
                        // Reloads rows and the adapter so that list positions match the table
                        // again before any further tap.
                        queryDB();
                        mode.finish();
                        return true;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        mMode = null;
                    }
                });
                return true;
            }
        });
        queryDB();
        return list;
    }

    public void queryDB() {
        // Does nothing before the view is created or after the fragment is detached.
        if (getActivity() == null || list == null) return;
        rows.clear();
        SQLiteDatabase db = openDB(getActivity());
        Cursor c = db.query("call_logs", new String[]{"_id", "number", "time", "duration", "incoming"},
                null, null, null, null, "time DESC, _id DESC");
        while (c.moveToNext()) {
            Map<String, String> row = new HashMap<String, String>();
            row.put("id", c.getString(0));
            row.put("number", c.getString(1));
            int duration = c.getInt(3);
            // For example, an incoming row with duration 125 gives detail "Incoming ", then the
            // start as yyyy-MM-dd HH:mm, then " 02:05".
            row.put("detail", (c.getInt(4) == 1 ? "Incoming " : "Outgoing ")
                    + DateFormat.format("yyyy-MM-dd HH:mm", c.getLong(2))
                    + String.format(" %02d:%02d", duration / 60, duration % 60));
            rows.add(row);
        }
        c.close();
        db.close();
        list.setAdapter(new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
                new String[]{"number", "detail"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }
}
