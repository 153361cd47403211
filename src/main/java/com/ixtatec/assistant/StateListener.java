/*
 * Callbacks for a ScreenState as it attaches, starts, stops and detaches.
 */
package com.ixtatec.assistant;

public interface StateListener {

    void onAttach(ScreenState screenState);

    void onStart(ScreenState screenState);

    void onStop(ScreenState screenState);

    void onDetach(ScreenState screenState);
}
