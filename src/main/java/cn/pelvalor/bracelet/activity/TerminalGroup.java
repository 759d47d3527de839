/*
 * Shows a fixed sample of device names as a two-category list whose titles expand and collapse.
 * initData builds one item adapter per name list and wraps both in a category adapter that draws
 * each title with its list's size. It also wires one listener that toggles a title on tap and
 * toasts the name of a tapped item. onCreate must run initView before initData, since initData
 * sets the adapter on mListView.
 */
package cn.pelvalor.bracelet.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cn.pelvalor.bracelet.R;

import java.util.ArrayList;
import java.util.List;

public class TerminalGroup extends Activity {

    private ListView mListView = null;
    private List<String>                          mPcList          = new ArrayList<String>();
    private List<String>                          mMobileList      = new ArrayList<String>();
    private MobileCategoryAdapter                 mAdapter         = null;
    private Context mContext = null;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.group);
        // Set before initData, which builds every adapter and toast with this context.
        mContext = this;
        initView();
        initData();
        initEvent();
    }

    private void initView( )
    {
        mListView = findViewById( R.id.lv_listview );
    }

    private void initData( )
    {
        mPcList.add( "PC0" );
        mPcList.add( "PC1" );
        mPcList.add( "PC2" );

        mMobileList.add( "Mobile0" );
        mMobileList.add( "Mobile1" );
        mMobileList.add( "Mobile2" );

        // Each item row shows the PC icon and the name string taken from mPcList.
        MobileBaseAdapter<String> adapter_pc = new MobileBaseAdapter<String>( mContext, R.layout.item_listview, mPcList )
        {
            @Override
            public void convert( ViewHolder viewHolder, String string )
            {
                viewHolder.setBackgroundResource( R.id.imgv_device_icon, R.mipmap.ic_pc );
                viewHolder.setText( R.id.tv_device_name, string );
            }
        };

        MobileBaseAdapter<String> adapter_mobile = new MobileBaseAdapter<String>( mContext, R.layout.item_listview, mMobileList )
        {
            @Override
            public void convert( ViewHolder viewHolder, String string )
            {
                viewHolder.setBackgroundResource( R.id.imgv_device_icon, R.mipmap.ic_mobile );
                viewHolder.setText( R.id.tv_device_name, string );
            }
        };

        mAdapter = new MobileCategoryAdapter( mContext, R.layout.item_listview_group_title )
        {
            @Override
            protected void convertTitleView( ViewHolder viewHolder, int position )
            {
                // Pairs title 0 with mPcList and title 1 with mMobileList, matching the order of
                // the addCategory calls below; any other position gets no text.
                switch( position )
                {
                    case 0:
                    {
                        int numberPc = mPcList.size();

                        viewHolder.setText( R.id.textview_device_state, "PC" );
                        viewHolder.setText( R.id.textview_device_number, String.valueOf( numberPc ) );
                    }
                    break;

                    case 1:
                    {
                        int numberMobile = mMobileList.size();

                        viewHolder.setText( R.id.textview_device_state, "Mobile" );
                        viewHolder.setText( R.id.textview_device_number, String.valueOf( numberMobile ) );
                    }
                    break;
                }
            }
        };

        mAdapter.addCategory( adapter_pc );
        mAdapter.addCategory( adapter_mobile );

        // The listener is a field, so it already exists here; it is given the adapter before being
        // attached so that its callbacks can use it.
        mOnItemClickListener.setAdapter( mAdapter );
        mListView.setAdapter( mAdapter );
        mListView.setOnItemClickListener( mOnItemClickListener );
    }

    private MobileCategoryAdapter.CategoryListClickListener mOnItemClickListener = new MobileCategoryAdapter.CategoryListClickListener()
    {
        @Override
        public void onTitleClick( AdapterView< ? > adapterView, View convertView, int titlePosition )
        {
            // Each tap on a title flips its expanded state.
            if( mAdapter.isExpand( titlePosition ) )
            {
                mAdapter.setExpand( titlePosition, false );
            }
            else
            {
                mAdapter.setExpand( titlePosition, true );
            }
        }

        @Override
        public void onItemClick( AdapterView< ? > adapterView, View convertView, int titlePosition, int itemPosition )
        {
            // titlePosition picks the list in the same order as the titles, and itemPosition
            // indexes into it.
            switch( titlePosition )
            {
                case 0:
                    Toast.makeText( mContext, mPcList.get( itemPosition ), Toast.LENGTH_SHORT ).show();
                    break;
                case 1:
                    Toast.makeText( mContext, mMobileList.get( itemPosition ), Toast.LENGTH_SHORT ).show();
                    break;
            }
        }
    };

    private void initEvent( )
    {

    }
}
