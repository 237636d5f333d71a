// Stand-in for SwipyRefreshLayout (not served): which edge a refresh swipe started from.
package com.orangegangsters.github.swipyrefreshlayout.library;

public enum SwipyRefreshLayoutDirection { TOP, BOTTOM, BOTH }
