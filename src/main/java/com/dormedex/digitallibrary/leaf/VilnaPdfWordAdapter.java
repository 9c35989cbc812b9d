/*
 * Supplies rows for the highlight choice dialog. It reads the menu listener's highlights list on
 * each call, so the row count and contents always reflect that list. Each row shows the
 * highlight's title, prefixed with its colour title and tinted with its colour when the record has
 * a highlight colour.
 */
package com.dormedex.digitallibrary.leaf;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.model2.BookmarkRecord;

class VilnaPdfWordAdapter extends BaseAdapter {
    final VilnaPdfMenuListener menuListener;

    VilnaPdfWordAdapter(VilnaPdfMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public BookmarkRecord getItem(int position) {
        return (BookmarkRecord) menuListener.highlights.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return menuListener.highlights.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row is reused as is. The cast to TextView below depends on this layout's
            // root being a TextView.
            convertView = LayoutInflater.from(menuListener.pdfView.mainActivity).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        }
        String text = "";
        if (getItem(position).getHighlightColor(menuListener.pdfView.mainActivity) != null) {
            text = getItem(position).getHighlightColor(menuListener.pdfView.mainActivity).formatTitle(menuListener.pdfView.mainActivity) + " - ";
            String hex = getItem(position).getHighlightColor(menuListener.pdfView.mainActivity).color;
            // A stored colour without a leading hash gets one before parsing, so "ffcc00" becomes
            // "#ffcc00".
            if (!hex.startsWith("#"))
                hex = "#" + hex;
            convertView.setBackgroundColor(Color.parseColor(hex));
        }
        // The title is always appended, after the "colour - " prefix when there is one.
        text += getItem(position).title;
        ((TextView) convertView).setText(text);
        return convertView;
    }
}
