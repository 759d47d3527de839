/*
 * Holds one inflated row and caches the views found in it by id, so repeated binds skip
 * findViewById. The holder is stored in the row's tag, and get either makes a new one or pulls the
 * existing one from a recycled view.
 */
package cn.pelvalor.bracelet.activity;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One inflated row of TerminalGroup's lists, kept in the row's tag, with its looked-up views.
 */
public class ViewHolder {
    private final SparseArray<View> views = new SparseArray<View>();
    private final View convertView;

    private ViewHolder(Context context, ViewGroup parent, int layoutId) {
        convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        // get relies on this tag to find the holder again when the row is recycled.
        convertView.setTag(this);
    }

    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
        return convertView == null ? new ViewHolder(context, parent, layoutId) : (ViewHolder) convertView.getTag();
    }

    public View getConvertView() {
        return convertView;
    }

    /**
     * The result is cast unchecked to the caller's type, so a wrong type fails with
     * ClassCastException where the value is used.
     */
    public <T extends View> T getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = convertView.findViewById(viewId);
            // An id absent from the row caches null, so the next call looks it up again.
            views.put(viewId, view);
        }
        return (T) view;
    }

    public ViewHolder setText(int viewId, String text) {
        ((TextView) getView(viewId)).setText(text);
        return this;
    }

    public ViewHolder setBackgroundResource(int viewId, int resId) {
        getView(viewId).setBackgroundResource(resId);
        return this;
    }
}
