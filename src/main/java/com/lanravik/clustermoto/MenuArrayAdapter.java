/*
 * Fills a list with one row per string, each row a checkbox whose text is the item. The
 * constructor also opens the "MyPreferencesCar" preferences, but getView does not read them. Each
 * call inflates a new row instead of reusing convertView.
 */
package com.lanravik.clustermoto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

public class MenuArrayAdapter extends ArrayAdapter<String>{

    private final Context context;
    private List<String> myItems = new ArrayList<>();

    SharedPreferences sharedPreferences;

    int unit;
    int currency;

    public MenuArrayAdapter(Context context, List<String> items) {
        super(context, R.layout.menu_item_layout, items);
        this.context = context;
        // The same list object goes to the superclass, so changes made through the adapter or the
        // caller's list appear in what getView reads.
        this.myItems = items;

        sharedPreferences = context.getSharedPreferences("MyPreferencesCar", Context.MODE_PRIVATE);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing parent with false uses the parent's layout parameters without attaching the row,
        // since the list view attaches the returned view itself.
        View rowView = inflater.inflate(R.layout.menu_item_layout, parent, false);

       // If the checkbox is missing or the position is out of range, the error is logged and the
       // row is returned without a label.
       try{
           CheckBox chkbox = rowView.findViewById(R.id.checkBoxItem);
           chkbox.setText(myItems.get(position));
       }catch(Exception ex){
           Log.i("catchTripsAdapter",ex.toString());
       }

        return rowView;
    }
}
