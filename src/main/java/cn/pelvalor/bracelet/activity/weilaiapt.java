/*
 * Adapts a list of regionobj to a list view, showing each item's name in a single text row and
 * reusing row views through a Holder kept in the view tag.
 */
package cn.pelvalor.bracelet.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.pelvalor.bracelet.R;
import cn.pelvalor.bracelet.model.regionobj;

import java.util.List;

public class weilaiapt extends BaseAdapter {

    private List<regionobj> mdata;

    private Context mcontext;

    /**
     * Keeps the given list by reference without copying; the raw List must hold only regionobj, or
     * getView's assignment fails.
     */
    public weilaiapt(Context context, List data) {
        mdata = data;
        mcontext = context;
    }

    @Override
    public int getCount() {
        return mdata.size();
    }

    @Override
    public Object getItem(int i) {
        return mdata.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Holder holder;
        // A recycled row already carries its Holder in the tag, so only its text is rebound.
        if (view != null) {
            holder = (Holder) view.getTag();
        } else {
            view = View.inflate(mcontext, R.layout.weilaiapt, null);
            holder = new Holder();
            holder.text = view.findViewById(R.id.example_row_tv_title);
            view.setTag(holder);
        }
        regionobj data = mdata.get(i);
        holder.text.setText(data.getName());
        return view;
    }

    private static class Holder {
        public TextView text;
    }
}
