package com.mancj.materialsearchbar;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Stand-in for the MaterialSearchBar library view, which no registry reached here serves: a text
 * field whose typing fires the watchers given to addTextChangeListener. Speech mode has no
 * microphone behind it here.
 */
public class MaterialSearchBar extends LinearLayout {
    private final EditText searchEdit;

    public MaterialSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        searchEdit = new EditText(context);
        searchEdit.setSingleLine(true);
        addView(searchEdit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setHint(CharSequence hint) {
        searchEdit.setHint(hint);
    }

    public void setSpeechMode(boolean speechMode) {
        // no microphone stands behind this stand-in, so there is no speech mode to switch
    }

    public void addTextChangeListener(TextWatcher textWatcher) {
        searchEdit.addTextChangedListener(textWatcher);
    }
}
