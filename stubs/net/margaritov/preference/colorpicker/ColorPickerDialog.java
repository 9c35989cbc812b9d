package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Stand-in for Sergey Margaritov's android-colorpicker (net.margaritov.preference.colorpicker),
 * which no registry serves. It is a small working picker with the members the app calls: a dialog
 * built from an initial colour, three red/green/blue sliders over a preview swatch, and
 * OnColorChangedListener.onColorChanged(int), called with the chosen opaque colour when OK is
 * pressed. Alpha is not offered (the app stores six hex digits).
 */
public class ColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private OnColorChangedListener listener;
    private final SeekBar[] bars = new SeekBar[3];
    private final View preview;
    private final TextView hexLabel;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        // A layout built in code replaces the library's hue-saturation panel, and the colour is
        // set only through red, green and blue sliders.
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        preview = new View(context);
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pad * 3));
        hexLabel = new TextView(context);
        hexLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(hexLabel);

        int[] start = {Color.red(initialColor), Color.green(initialColor), Color.blue(initialColor)};
        for (int i = 0; i < 3; i++) {
            bars[i] = new SeekBar(context);
            bars[i].setMax(255);
            bars[i].setProgress(start[i]);
            bars[i].setOnSeekBarChangeListener(this);
            root.addView(bars[i]);
        }
        setView(root);
        // The listener hears the colour only when OK is pressed, whereas the library reports it
        // when the new-colour panel is tapped.
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onColorChanged(getColor());
                }
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
        updatePreview();
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    /** The colour the sliders now show, fully opaque. */
    public int getColor() {
        return Color.rgb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress());
    }

    /** Moves the sliders to the given colour. */
    public void setColor(int color) {
        bars[0].setProgress(Color.red(color));
        bars[1].setProgress(Color.green(color));
        bars[2].setProgress(Color.blue(color));
        updatePreview();
    }

    private void updatePreview() {
        preview.setBackground(new ColorDrawable(getColor()));
        hexLabel.setText(String.format("#%06X", 0xFFFFFF & getColor()));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        updatePreview();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
