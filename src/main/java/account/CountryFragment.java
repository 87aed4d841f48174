/*
 * Lets the user pick one country from a single-choice list. onCreateView loads a table that maps
 * country names to ids. It takes the table from shared data under MultiviewListenerHolder.goBack,
 * or else reads the bundled MyProfile_Country.csv. Each entry becomes a row map holding name, id
 * and a selected flag; the rows are sorted by name and handed to CountryAdapter, which draws them
 * and handles taps. A tap clears every row's flag, sets the tapped one and records its name in
 * selectedCode. onConfirm then publishes that value under MultiviewListenerHolder.TAG and goes
 * back.
 */
package account;

import app.host.BottomBarFragment;
import app.host.FragmentBase;
import com.drarano.mydlink.R;
import com.drarano.mydlink.lite20.LiteUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class CountryFragment extends BottomBarFragment {
    /**
     * Keys used inside each row map; nameKey also names the fragment argument that holds the id to
     * preselect.
     */
    private String nameKey = "key_name";
    private String idKey = "key_id";
    private String selectedKey = "key_select";
    /**
     * Country name to id, as read from the CSV; stays an empty map if reading fails.
     */
    private HashMap countryMap;
    /**
     * Name of the last tapped row; null until the user taps a row, and that null is what onConfirm
     * would publish.
     */
    private String selectedCode;

    /**
     * Orders row maps by their name entry with String.compareTo, so the order is case-sensitive:
     * "Zambia" sorts before "aland" because uppercase letters have lower char values. Returns 0
     * when the first map has no name, which leaves such pairs in place.
     */
    public class NameComparator implements Comparator {
        public int compareByName(HashMap hashMap, HashMap hashMap2) {
            if (hashMap.containsKey(nameKey)) {
                return ((String) hashMap.get(nameKey)).compareTo((String) hashMap2.get(nameKey));
            }
            return 0;
        }

        @Override
        public int compare(Object obj, Object obj2) {
            return compareByName((HashMap) obj, (HashMap) obj2);
        }
    }

    public class CountryAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private LayoutInflater inflater;
        private List items;

        /**
         * A null list is ignored, leaving items null, which getCount reports as zero rows.
         */
        public CountryAdapter(List list) {
            if (list != null) {
                items = list;
            }
            inflater = LayoutInflater.from(getActivity().getApplicationContext());
        }

        /**
         * notifyDataSetChanged makes the ListView call getView again, which is how changed flags
         * reach the screen.
         */
        public void setItems(List list) {
            items = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return (long) i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (view == null) {
                if (LiteUtils.isLandscape(getActivity())) {
                    view = inflater.inflate(R.layout.lv_item_countr, viewGroup, false);
                } else {
                    view = inflater.inflate(R.layout.lv_item_countr, viewGroup, false);
                }
                viewHolder = new ViewHolder();
                viewHolder.nameView = (TextView) view.findViewById(R.id.country_name);
                viewHolder.flagView = (ImageView) view.findViewById(R.id.icon_status);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            HashMap hashMap = (HashMap) items.get(i);
            viewHolder.nameView.setText((String) hashMap.get(nameKey));
            if (((Boolean) hashMap.get(selectedKey)).booleanValue()) {
                viewHolder.flagView.setImageResource(R.drawable.radio_on);
            } else {
                viewHolder.flagView.setImageResource(R.drawable.radio_off);
            }
            return view;
        }

        @Override
        public void onItemClick(AdapterView adapterView, View view, int i, long j) {
            if (i >= 0 && i < items.size()) {
                int i2 = 0;
                while (i2 < items.size()) {
                    ((HashMap) items.get(i2)).put(selectedKey, Boolean.valueOf(false));
                    i2++;
                }
                HashMap hashMap = (HashMap) items.get(i);
                hashMap.put(selectedKey, Boolean.valueOf(true));
                selectedCode = (String) hashMap.get(nameKey);
                setItems(items);
            }
        }

        public final class ViewHolder {
            TextView nameView;
            ImageView flagView;
        }
    }

    @Override
    protected void onLeftButtonClick2() {
    }

    @Override
    protected void onOkClick() {
    }

    protected void onRefreshData() {
    }

    @Override
    protected void onRightButtonClick2() {
    }

    @Override
    protected boolean isTopBarVisible() {
        return false;
    }

    // Uses the cached country table if present, otherwise reads it from the bundled CSV and caches it.
    private void loadCountries() {
        if (getData(MultiviewListenerHolder.goBack) != null) {
            countryMap = (HashMap) getData(MultiviewListenerHolder.goBack);
            return;
        }
        // Starts from an empty map so that a failing open or parse leaves countryMap empty rather
        // than null; the cache is written only after a successful read, so a failed load is tried
        // again next time.
        countryMap = new HashMap();
        try {
            countryMap = LiteUtils.readCsvMap(getActivity().getAssets().open("MyProfile_Country.csv"));
            setData(MultiviewListenerHolder.goBack, countryMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Publishes selectedCode under MultiviewListenerHolder.TAG, then returns to the previous
     * screen.
     */
    public void onConfirm() {
        setData(MultiviewListenerHolder.TAG, selectedCode);
        navigateBack();
    }

    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() {
        FragmentBase.ToolbarConfig barConfig = new FragmentBase.ToolbarConfig();
        barConfig.titleColor = getResources().getColor(R.color.TOP_TITLE_COLOR);
        barConfig.backgroundColor = getResources().getColor(R.color.TOP_BAR_COLOR);
        barConfig.title = getString(R.string.TITLE_HOME_MENU_2_COUNTRY);
        return barConfig;
    }

    @Override
    protected int getLayoutId() {
        return LiteUtils.isLandscape(getActivity()) ? R.layout.fragment_message_country_land : R.layout.fragment_message_country;
    }

    @Override
    protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
        return null;
    }

    protected void onLoadData() {
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View onCreateView = super.onCreateView(layoutInflater, viewGroup, bundle);
        // Id to preselect. The argument must be present: a null value throws on the first equals
        // call below, the catch swallows it, and the list is left without an adapter.
        String string = getArguments().getString(nameKey);
        countryMap = new HashMap();
        try {
            loadCountries();
            Set<String> keySet = countryMap.keySet();
            List arrayList = new ArrayList();
            for (String str : keySet) {
                HashMap hashMap = new HashMap();
                hashMap.put(idKey, countryMap.get(str));
                hashMap.put(nameKey, str);
                // Matching uses the id (the map value), not the name. With an argument of "DE",
                // only the row whose CSV id is "DE" starts selected, and no row does if none
                // matches.
                if (string.equals(countryMap.get(str))) {
                    hashMap.put(selectedKey, Boolean.valueOf(true));
                } else {
                    hashMap.put(selectedKey, Boolean.valueOf(false));
                }
                arrayList.add(hashMap);
            }
            // HashMap key order is unspecified, so this sort is what gives the list its
            // alphabetical order.
            Collections.sort(arrayList, new NameComparator());
            CountryAdapter countryAdapter = new CountryAdapter(arrayList);
            // The adapter serves as both data source and click listener, so taps reach its
            // onItemClick.
            if (onCreateView != null) {
                ListView listView = (ListView) onCreateView.findViewById(R.id.countryList);
                listView.setAdapter(countryAdapter);
                listView.setOnItemClickListener(countryAdapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when loading failed, because it sits outside the try.
        setData(MultiviewListenerHolder.getLayoutResId, Boolean.valueOf(true));
        return onCreateView;
    }

    @Override
    protected void onLeftButtonClick() {
    }

    @Override
    protected void onRightButtonClick() {
    }
}
