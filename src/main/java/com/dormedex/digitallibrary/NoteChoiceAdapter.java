/*
 * Backs the highlight-choice dialog with the highlights list of a NoteMenuClickListener, read
 * live. Each row shows the highlight colour's title, " - ", then the citation, and uses the colour
 * as its background. Positions match the indices NoteChoiceClickListener uses, since both read the
 * same list.
 */
package com.dormedex.digitallibrary;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.model2.BookmarkRecord;

class NoteChoiceAdapter extends BaseAdapter {
    final NoteMenuClickListener menuListener;

    NoteChoiceAdapter(NoteMenuClickListener noteMenuClickListener) {
        this.menuListener = noteMenuClickListener;
    }

    @Override
    public BookmarkRecord getItem(int i) {
        return (BookmarkRecord) this.menuListener.highlights.get(i);
    }

    @Override
    public int getCount() {
        return this.menuListener.highlights.size();
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id; rows carry no stable ids.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        String str;
        if (view == null) {
            // New rows use the platform one-line dropdown layout, whose root is a TextView, which
            // the cast below relies on.
            view = LayoutInflater.from(this.menuListener.outer.mainActivity).inflate(android.R.layout.simple_dropdown_item_1line, viewGroup, false);
        }
        if (getItem(i).getHighlightColor(this.menuListener.outer.mainActivity) != null) {
            str = getItem(i).getHighlightColor(this.menuListener.outer.mainActivity).formatTitle(this.menuListener.outer.mainActivity) + " - ";
            String color = getItem(i).getHighlightColor(this.menuListener.outer.mainActivity).color;
            // Colours may be stored without a leading '#'. For example "ffcc00" becomes "#ffcc00",
            // so Color.parseColor accepts it.
            if (!color.startsWith("#")) {
                color = "#" + color;
            }
            view.setBackgroundColor(Color.parseColor(color));
        } else {
            str = "";
        }
        ((TextView) view).setText(str + getItem(i).citation);
        return view;
    }
}
