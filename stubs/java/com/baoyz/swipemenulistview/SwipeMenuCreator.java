// Small working replacement of the SwipeMenuListView library (com.baoyz.swipemenulistview), which no served
// registry has; only what the app calls.
package com.baoyz.swipemenulistview;

// fills the menu of each row
public interface SwipeMenuCreator
{
    void create(SwipeMenu menu);
}
