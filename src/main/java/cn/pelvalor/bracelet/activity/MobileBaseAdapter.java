/*
 * Generic list adapter over a List<T>. getView gets a ViewHolder for the row, inflating layoutId
 * when there is no view to recycle, and then hands it to the subclass's convert along with the
 * item. MobileCategoryAdapter uses these adapters as categories and calls getCount, getItem and
 * getView on them directly.
 */
package cn.pelvalor.bracelet.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * The rows of one category: each item is drawn in layoutId by convert.
 */
public abstract class MobileBaseAdapter<T> extends BaseAdapter {
    protected Context mContext;
    /**
     * The list is held as given, not copied. Later changes to it appear only after
     * notifyDataSetChanged on whichever adapter the list view uses.
     */
    protected List<T> mDatas;
    private final int layoutId;

    public MobileBaseAdapter(Context context, int layoutId, List<T> datas) {
        this.mContext = context;
        this.layoutId = layoutId;
        this.mDatas = datas;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public T getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView is assumed to carry a ViewHolder in its tag that was made for
        // this same layout.
        ViewHolder viewHolder = ViewHolder.get(mContext, convertView, parent, layoutId);
        convert(viewHolder, getItem(position));
        return viewHolder.getConvertView();
    }

    public abstract void convert(ViewHolder viewHolder, T item);
}
