/*
 * Feeds a ListView navigation menu built from NavMenuItem entries of three kinds, chosen by their
 * type field: 0 is a title with a leading icon, 1 a plain sub-entry title and 2 a separator.
 * getItemViewType and getViewTypeCount report these kinds, so the list recycles views only between
 * rows of the same kind. That is what lets getView cast convertView to TextView without checking.
 * The item list can be replaced or read back live, and each row view carries its item as a tag.
 */
package app.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.telvebex.fwyzl.saas.R;

import java.util.ArrayList;
import java.util.List;

import app.menu.NavMenuItem;

public class NavMenuAdapter extends BaseAdapter {

    private Context context;

    private LayoutInflater inflater;
    /**
     * Drawer icon edge length in pixels, read once from resources so every type-0 icon is drawn at
     * the same square size.
     */
    private final int iconSize;

    private List<NavMenuItem> menuItems;

    public NavMenuAdapter(Context context){
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.iconSize = context.getResources().getDimensionPixelSize(R.dimen.drawer_icon_size);
        this.menuItems = new ArrayList<NavMenuItem>();
    }
    @Override
    public int getCount() {
        return (this.menuItems == null ? 0 : this.menuItems.size());
    }

    @Override
    public Object getItem(int position) {
        return this.menuItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return (long)position;
    }

    @Override
    public int getItemViewType(int position) {
        // Must stay within 0..2 to match getViewTypeCount. The ListView uses this value to decide
        // which recycled view it may pass back as convertView.
        return (menuItems.get(position)).type;
    }

    /**
     * Returns the adapter's own list rather than a copy, so edits made through it show once the
     * list view is notified.
     */
    public List<NavMenuItem> getMenuItems(){
        return this.menuItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NavMenuItem item = this.menuItems.get(position);
        switch(item.type) {
            case 0: {
                if(null == convertView) {
                    convertView = this.inflater.inflate(R.layout.nav_menu_item_nor, parent, false);
                }
                TextView norTextView = (TextView)convertView;
                norTextView.setText(item.title);
                Drawable icon = this.context.getResources().getDrawable(item.iconResId);
                if(null != icon) {
                    // Bounds are set here because setCompoundDrawablesRelative draws the drawable
                    // at its existing bounds. The icon goes on the start side of the text.
                    icon.setBounds(0, 0, this.iconSize, this.iconSize);
                    TextViewCompat.setCompoundDrawablesRelative(norTextView, icon, null, null, null);
                }
                break;
            }
            case 1: {
                if(null == convertView) {
                    convertView = this.inflater.inflate(R.layout.nav_menu_item_sub, parent, false);
                }
                TextView subTextView = (TextView)convertView;
                subTextView.setText(item.title);
                break;
            }
            case 2: {
                if(null == convertView) {
                    convertView = this.inflater.inflate(R.layout.nav_menu_item_separator, parent, false);
                }
                break;
            }
        }
        // Tagging the view with its item lets code that holds only the row view read the
        // NavMenuItem back with getTag.
        convertView.setTag(item);
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Three kinds, normal, sub and separator, matching the three cases in getView.
        return 3;
    }

    public void setIconColor(Drawable icon) {
        TypedValue typedValue = new TypedValue();
        // The filter is applied only when the theme resolves textColorSecondary. MULTIPLY tints
        // the icon by that colour; if the attribute does not resolve, the icon is left unchanged.
        if(this.context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, typedValue, true)) {
            icon.setColorFilter(this.context.getResources().getColor(typedValue.resourceId), PorterDuff.Mode.MULTIPLY);
        }

    }

    public void setMenuItems(List<NavMenuItem> items) {
        // Replaces the list without notifying; a null list makes getCount return 0.
        this.menuItems = items;
    }

}
