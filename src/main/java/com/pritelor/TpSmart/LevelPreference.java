/*
 * Stores an int level in the preferences and edits it in a dialog that holds a SeekBar ranging
 * from 0 to 8. The default comes from the XML attribute, or 4 if none is given, and
 * onSetInitialValue persists whichever value it chose. A new value is kept only when the dialog
 * closes with OK and the change listener accepts it.
 */
package com.pritelor.TpSmart;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * A level from 0 to 8, stored as an int, picked on a seek bar.
 */
public class LevelPreference extends DialogPreference {
    private int level = 4;
    private SeekBar seekBar;

    public LevelPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 4);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        level = restorePersistedValue ? getPersistedInt(level) : (Integer) defaultValue;
        persistInt(level);
    }

    @Override
    protected View onCreateDialogView() {
        seekBar = new SeekBar(getContext());
        seekBar.setMax(8);
        // The seek bar starts at the current level each time the dialog opens.
        seekBar.setProgress(level);
        return seekBar;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult && callChangeListener(seekBar.getProgress())) {
            level = seekBar.getProgress();
            persistInt(level);
        }
    }
}
