// Small working replacement of the SwipeMenuListView library (com.baoyz.swipemenulistview), which no served
// registry has; only what the app calls.
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

// the items a row of a SwipeMenuListView reveals when swiped, in the order added
public class SwipeMenu
{
    /**
     * The library's SwipeMenu takes a Context and has item getters; this one has neither.
     */
    final List<SwipeMenuItem> items=new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item)
    {
        items.add(item);
    }
}
