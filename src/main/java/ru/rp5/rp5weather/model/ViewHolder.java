/*
 * Holds references to the views of one forecast page. These are the navigation buttons, vertical
 * and horizontal scroll views, header, footer and detail tables, icon views, the loading animation
 * and a layout inflater. There is also one text view each for temperature, feels-like, wind,
 * pressure, humidity, cloud cover and precipitation. All fields start as null or 0 until filled
 * in.
 */
package ru.rp5.rp5weather.model;

import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import ru.rp5.rp5weather.view.Rp5ObservableScrollView;

public class ViewHolder {

    public Button nextButton;
    public Button prevButton;
    public Rp5ObservableScrollView scrollView;
    public TableLayout table;
    public LinearLayout footer;
    public TextView title;
    public TextView dateText;
    public LinearLayout header;
    public LinearLayout row;
    public ImageView windIcon;
    public RelativeLayout container;
    public AnimationDrawable loadingAnimation;
    public ImageView weatherIcon;
    public View root;
    public ImageView icon;
    public ImageView iconSmall;
    public LayoutInflater inflater;
    public TableLayout detailTable;
    public int index;
    public TextView temperatureText;
    public TextView feelsLikeText;
    public TextView windText;
    public TextView pressureText;
    public TextView humidityText;
    public TextView cloudText;
    public TextView precipText;
    public HorizontalScrollView horizontalScroll;

}
