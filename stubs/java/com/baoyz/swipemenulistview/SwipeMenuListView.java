// Small working replacement of the SwipeMenuListView library (com.baoyz.swipemenulistview), which no served
// registry has; only what the app calls.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

// a ListView whose rows, swiped to the left, reveal the menu the creator made for them; tapping a menu item calls
// the listener with the row's position, its menu and the item's index, and the menu closes unless it returns true
public class SwipeMenuListView extends ListView
{
    public interface OnMenuItemClickListener
    {
        boolean onMenuItemClick(int position,SwipeMenu menu,int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private final int touchSlop;
    private Row touchedRow;
    private Row openRow;
    private float downX;
    private float downY;
    private float startOffset;
    private boolean swiping;

    public SwipeMenuListView(Context context)
    {
        this(context,null);
    }

    public SwipeMenuListView(Context context,AttributeSet attrs)
    {
        super(context,attrs);
        touchSlop=ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator)
    {
        this.menuCreator=menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener)
    {
        onMenuItemClickListener=listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter)
    {
        super.setAdapter(adapter==null?null:new MenuAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        return swipe(event) || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if(swipe(event)) return true;
        return super.onTouchEvent(event);
    }

    // follows a horizontal drag on a row; true while the drag is a swipe
    private boolean swipe(MotionEvent event)
    {
        switch(event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                downX=event.getX();
                downY=event.getY();
                swiping=false;
                int position=pointToPosition((int)downX,(int)downY);
                View view=position==INVALID_POSITION?null:getChildAt(position-getFirstVisiblePosition());
                touchedRow=view instanceof Row?(Row)view:null;
                if(openRow!=null && openRow!=touchedRow) closeOpenRow();
                startOffset=touchedRow==null?0:touchedRow.offset;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx=downX-event.getX();
                if(!swiping && touchedRow!=null && Math.abs(dx)>touchSlop && Math.abs(dx)>Math.abs(event.getY()-downY))
                {
                    swiping=true;
                    MotionEvent cancel=MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if(swiping) touchedRow.setOffset(startOffset+dx);
                return swiping;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if(!swiping) return false;
                swiping=false;
                // On release the row is set fully open if it was dragged past half the menu width,
                // or shut otherwise, in one step; the library's rows scroll there with an
                // animation.
                touchedRow.setOffset(touchedRow.offset>touchedRow.menuWidth/2f?touchedRow.menuWidth:0);
                openRow=touchedRow.offset>0?touchedRow:null;
                return true;
            default:
                return swiping;
        }
    }

    private void closeOpenRow()
    {
        // Closing is also immediate here, where the library animates it.
        openRow.setOffset(0);
        openRow=null;
    }

    // a row: the adapter's view, and to its right, out of sight until swiped, the menu
    private class Row extends FrameLayout
    {
        final View content;
        final SwipeMenu menu=new SwipeMenu();
        final LinearLayout menuView;
        int menuWidth;
        int position;
        float offset;

        Row(View content)
        {
            super(SwipeMenuListView.this.getContext());
            this.content=content;
            // The menu carries no view type when the creator runs, unlike the library, which sets
            // it from the adapter's view type so that one creator can build different menus for
            // each type.
            if(menuCreator!=null) menuCreator.create(menu);
            menuView=new LinearLayout(getContext());
            for(SwipeMenuItem item:menu.items)
            {
                TextView button=new TextView(getContext());
                button.setGravity(Gravity.CENTER);
                button.setBackground(item.background);
                button.setText(item.title);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP,item.titleSize);
                button.setTextColor(item.titleColor);
                int index=menuView.getChildCount();
                button.setOnClickListener(v -> onItemClick(index));
                menuView.addView(button,new LinearLayout.LayoutParams(item.width,LayoutParams.MATCH_PARENT));
                menuWidth+=item.width;
            }
            addView(content,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
            addView(menuView,new LayoutParams(menuWidth,LayoutParams.MATCH_PARENT,Gravity.END));
            setOffset(0);
        }

        void setOffset(float value)
        {
            offset=Math.max(0,Math.min(value,menuWidth));
            content.setTranslationX(-offset);
            menuView.setTranslationX(menuWidth-offset);
        }

        private void onItemClick(int index)
        {
            if(onMenuItemClickListener!=null && onMenuItemClickListener.onMenuItemClick(position,menu,index)) return;
            setOffset(0);
            if(openRow==this) openRow=null;
        }
    }

    // hands the app's adapter's views to the list inside rows with a menu
    private class MenuAdapter implements WrapperListAdapter
    {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter)
        {
            this.adapter=adapter;
        }

        @Override
        public View getView(int position,View convertView,ViewGroup parent)
        {
            Row row=convertView instanceof Row?(Row)convertView:null;
            View content=adapter.getView(position,row==null?null:row.content,parent);
            if(row==null || row.content!=content) row=new Row(content);
            row.position=position;
            row.setOffset(0);
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() { return adapter; }

        @Override
        public boolean areAllItemsEnabled() { return adapter.areAllItemsEnabled(); }

        @Override
        public boolean isEnabled(int position) { return adapter.isEnabled(position); }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) { adapter.registerDataSetObserver(observer); }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) { adapter.unregisterDataSetObserver(observer); }

        @Override
        public int getCount() { return adapter.getCount(); }

        @Override
        public Object getItem(int position) { return adapter.getItem(position); }

        @Override
        public long getItemId(int position) { return adapter.getItemId(position); }

        @Override
        public boolean hasStableIds() { return adapter.hasStableIds(); }

        @Override
        public int getItemViewType(int position) { return adapter.getItemViewType(position); }

        @Override
        public int getViewTypeCount() { return adapter.getViewTypeCount(); }

        @Override
        public boolean isEmpty() { return adapter.isEmpty(); }
    }
}
