/*
 * Reply input built on InputDialog: setup passes an empty initial text to the base and keeps the
 * real text, which onCreateView writes into the field once the base view exists.
 */
package com.tortelix.mcloud.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.tortelix.mcloud.R;

/**
 * Input strip for a message: InputDialog with its field prefilled. setup() must run before the
 * dialog is shown.
 */
public class ReplyDialog extends InputDialog {

    public interface ReplyListener {
        void onReply(String content);
    }

    private String text;

    public void setup(Context context, String text, ReplyListener replyListener) {
        // The method reference adapts ReplyListener to the base's listener type, so onReply gets
        // what the base reports.
        super.setup(context, "", replyListener::onReply);
        this.text = text;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Set after InputDialog's watcher, so OK starts enabled only for a non-blank text.
        ((EditText) rootView.findViewById(R.id.edit_input)).setText(text);
        return rootView;
    }
}
