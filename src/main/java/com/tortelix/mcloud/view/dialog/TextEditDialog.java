/*
 * Fragment dialog for editing existing text: it opens with the given text and the cursor at its
 * end, and passes the edited text to a listener when the confirm image is tapped. setup stores
 * hint, text and listener before the dialog is shown, and onCreateView configures the window,
 * inflates the layout and calls initViews. A release above the edit panel closes the dialog
 * without saving.
 */
package com.tortelix.mcloud.view.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.tortelix.mcloud.R;
import com.tortelix.mcloud.util.AppUtils;

public class TextEditDialog extends DialogFragment {

    public interface OnTextSavedListener {
        void onTextSaved(String text);
    }

    /**
     * Together with hint and text, set only by setup and read during view creation.
     */
    private OnTextSavedListener listener;
    private String hint;
    private String text;
    private Context context;
    private View rootView;
    private EditText inputEdit;
    private ImageView confirmView;

    private void initViews() {
        inputEdit = rootView.findViewById(R.id.input_edit);
        confirmView = rootView.findViewById(R.id.confirm_btn);

        inputEdit.setText(this.text);
        // Places the cursor after the last character, for example at offset 3 for "abc", so typing
        // appends.
        inputEdit.setSelection(inputEdit.length());
        inputEdit.setHint(this.hint);

        AppUtils.showKeyboardDelayed(inputEdit);
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A release above the panel's top closes the dialog; for example, with top 500, y
                // 100 dismisses and y 600 does nothing.
                int top = rootView.findViewById(R.id.textedit_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < top) {
                        dismiss();
                    }
                }
                // ACTION_DOWN is consumed too, otherwise the ACTION_UP would never reach this
                // listener.
                return true;
            }
        });
        // There is no enabled check on confirm, so empty or blank text can be saved.
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener the edited text is dropped, but dismiss is still called.
                if (listener != null) {
                    listener.onTextSaved(inputEdit.getText().toString());
                }
                dismiss();
            }
        });
    }

    /**
     * Stored only in plain fields, so a dialog the framework recreates comes back with null text,
     * hint and listener.
     */
    public void setup(Context context, String hint, String text, OnTextSavedListener onTextSavedListener) {
        this.listener = onTextSavedListener;
        this.hint = hint;
        this.text = text;
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set before the dialog is created, which is why it happens in
        // onCreate.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.InputDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireDialog succeeds here because DialogFragment builds the dialog before onCreateView
        // is called.
        requireDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        rootView = inflater.inflate(R.layout.dialog_text_edit, null);
        requireDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        initViews();
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

}
