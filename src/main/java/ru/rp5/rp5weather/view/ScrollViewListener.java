/*
 * Callback for Rp5ObservableScrollView that receives the new and old scroll offsets.
 */
package ru.rp5.rp5weather.view;

public interface ScrollViewListener {
    void onScrollChanged(Rp5ObservableScrollView scrollView, int x, int y, int oldX, int oldY);
}
