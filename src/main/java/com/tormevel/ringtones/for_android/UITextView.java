/*
 * Debounces autocomplete filtering. Each change cancels the pending message and posts a new one,
 * so only text left unchanged for mAutoCompleteDelay ms (100 by default) reaches the real filter.
 * An optional loading indicator shows from the first change until onFilterComplete. Key presses
 * also go to an optional listener, together with the text.
 */
package com.tormevel.ringtones.for_android;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

public class UITextView extends AutoCompleteTextView {
    private static final int MESSAGE_TEXT_CHANGED = 100;
    private static final int DEFAULT_AUTOCOMPLETE_DELAY = 100;
    private int mAutoCompleteDelay = DEFAULT_AUTOCOMPLETE_DELAY;
    private ProgressBar mLoadingIndicator;
    private EventListener<KeyEvent> editListener = null;

    public UITextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDropDownBackgroundResource(R.drawable.mn_bg);
    }

    public void setLoadingIndicator(ProgressBar progressBar) {
        mLoadingIndicator = progressBar;
    }

    public void setAutoCompleteDelay(int autoCompleteDelay) {
        mAutoCompleteDelay = autoCompleteDelay;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(View.VISIBLE);
        }

        mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
        // obtainMessage carries only the text; arg1 stays 0, and handleMessage passes it on as the
        // key code.
        mHandler.sendMessageDelayed(
                mHandler.obtainMessage(MESSAGE_TEXT_CHANGED, text), mAutoCompleteDelay);
    }

    @Override
    public void onFilterComplete(int count) {
        if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(View.GONE);
        }
        super.onFilterComplete(count);
    }

    /**
     * Created on the view's thread, so the delayed filtering runs on that thread's looper.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Do the filtering here
            UITextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (editListener != null) {
            // The text is read before super handles the key, so it does not yet include this
            // keystroke.
            Event<KeyEvent> eventR = new Event<>(getText().toString(), event);
            editListener.onEvent(eventR);
        }
        return super.onKeyDown(keyCode, event);
    }

    public void setEventListener(EventListener<KeyEvent> editListener) {
        this.editListener = editListener;
    }
}
