/*
 * Builds the contacts list each time the view is created. It queries phone numbers from the
 * contacts provider, sorted by display name, keeps the rows that match the search argument and
 * shows the name above the number. The name is matched without regard to case, while the number is
 * matched as stored. A missing search keeps every row that has a number. A tap passes the row's
 * number to the hosting activity, which must implement OnCallRequestListener.
 */
package com.pritelor.TpSmart;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The contacts tab: the phone's contacts with numbers whose name or number contains the search
 * text; a tap hands the number to the dialpad.
 */
public class ContactsFragment extends Fragment {
    private final ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();

    public static ContactsFragment newInstance(String searchString) {
        ContactsFragment fragment = new ContactsFragment();
        Bundle args = new Bundle();
        args.putString("search", searchString);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String search = getArguments() == null ? null : getArguments().getString("search");
        // The search text is lower-cased once, so each comparison below only needs to lower-case
        // the name. A null search becomes "", which every string contains.
        search = search == null ? "" : search.toLowerCase(Locale.getDefault());
        rows.clear();
        Cursor c = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        // The query may return null; both the loop and the close check for that.
        while (c != null && c.moveToNext()) {
            // A contact without a name is kept with an empty name so the filter and the list never
            // see null. Rows without a number are skipped.
            String name = c.getString(0) == null ? "" : c.getString(0);
            String number = c.getString(1);
            if (number != null && (name.toLowerCase(Locale.getDefault()).contains(search) || number.contains(search))) {
                Map<String, String> row = new HashMap<String, String>();
                row.put("name", name);
                row.put("number", number);
                rows.add(row);
            }
        }
        if (c != null) c.close();
        ListView list = new ListView(getActivity());
        list.setId(android.R.id.list);
        list.setAdapter(new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "number"}, new int[]{android.R.id.text1, android.R.id.text2}));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((OnCallRequestListener) getActivity()).onCallRequest(rows.get(position).get("number"));
            }
        });
        return list;
    }
}
