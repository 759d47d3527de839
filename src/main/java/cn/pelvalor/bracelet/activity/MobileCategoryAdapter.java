/*
 * Flattens several MobileBaseAdapters into one list. Each category takes one title row plus its
 * item count while expanded, or just the title row while collapsed. locate maps a flat position to
 * a category and an index inside it, and getItem, getItemViewType, getView and the click listener
 * all rely on it. categories and expands are parallel lists that grow together in addCategory.
 */
package cn.pelvalor.bracelet.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One flat list of categories: each one is a title row (titleLayoutId, drawn by convertTitleView)
 * followed, while it is expanded, by the rows of its own adapter. Categories start expanded.
 */
public abstract class MobileCategoryAdapter extends BaseAdapter {
    private static final int TYPE_TITLE = 0;
    private static final int TYPE_ITEM = 1;
    private final Context mContext;
    private final int titleLayoutId;
    /**
     * Index i here lines up with index i in expands; both lists are only appended to, together.
     */
    private final List<MobileBaseAdapter<?>> categories = new ArrayList<MobileBaseAdapter<?>>();
    private final List<Boolean> expands = new ArrayList<Boolean>();

    public MobileCategoryAdapter(Context context, int titleLayoutId) {
        this.mContext = context;
        this.titleLayoutId = titleLayoutId;
    }

    public void addCategory(MobileBaseAdapter<?> adapter) {
        categories.add(adapter);
        expands.add(true);
        notifyDataSetChanged();
    }

    /**
     * titlePosition is the category's index, as returned in locate's first slot, not a flat list
     * position.
     */
    public boolean isExpand(int titlePosition) {
        return expands.get(titlePosition);
    }

    /**
     * Toggling changes getCount and every flat position after this category, so the list is
     * refreshed at once.
     */
    public void setExpand(int titlePosition, boolean expand) {
        expands.set(titlePosition, expand);
        notifyDataSetChanged();
    }

    /** {category, index in it}; index -1 for the category's title row. */
    private int[] locate(int position) {
        // Example: A has 2 items and is expanded, B has 3 and is collapsed, C has 1 and is
        // expanded. Flat 0 gives {0,-1}, 2 gives {0,1}, 3 gives {1,-1}, 4 gives {2,-1} and 5 gives
        // {2,0}. Any position of 6 or more runs out the loop and returns null.
        for (int i = 0; i < categories.size(); i++) {
            int size = 1 + (expands.get(i) ? categories.get(i).getCount() : 0);
            if (position < size) {
                return new int[]{i, position - 1};
            }
            position -= size;
        }
        return null;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (int i = 0; i < categories.size(); i++) {
            // Uses the same per-category size as locate, so the two agree. In the example above
            // the count is 3 + 1 + 2 = 6.
            count += 1 + (expands.get(i) ? categories.get(i).getCount() : 0);
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int[] at = locate(position);
        // A title row's item is its category adapter itself; an item row's item is whatever that
        // adapter holds at the index.
        return at[1] < 0 ? categories.get(at[0]) : categories.get(at[0]).getItem(at[1]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two types, so ListView keeps recycled title views and item views in separate pools and
        // never hands a title view to an item adapter.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] < 0 ? TYPE_TITLE : TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] at = locate(position);
        if (at[1] >= 0) {
            // Item rows are drawn entirely by their own category's adapter, with the index inside
            // that category.
            return categories.get(at[0]).getView(at[1], convertView, parent);
        }
        ViewHolder viewHolder = ViewHolder.get(mContext, convertView, parent, titleLayoutId);
        convertTitleView(viewHolder, at[0]);
        return viewHolder.getConvertView();
    }

    protected abstract void convertTitleView(ViewHolder viewHolder, int position);

    /**
     * Turns a click on the flat list into a title click or an item click (title and item positions).
     */
    public static abstract class CategoryListClickListener implements AdapterView.OnItemClickListener {
        private MobileCategoryAdapter adapter;

        /**
         * Must be called with the adapter the list uses before any click arrives, since
         * onItemClick asks it to locate the position.
         */
        public void setAdapter(MobileCategoryAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int[] at = adapter.locate(position);
            if (at[1] < 0) {
                onTitleClick(parent, view, at[0]);
            } else {
                onItemClick(parent, view, at[0], at[1]);
            }
        }

        public abstract void onTitleClick(AdapterView<?> adapterView, View convertView, int titlePosition);

        public abstract void onItemClick(AdapterView<?> adapterView, View convertView, int titlePosition, int itemPosition);
    }
}
