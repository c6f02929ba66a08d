/*
 * Fragment dialog with one text field that hands the entered text to a listener on confirm. The
 * caller calls setup before showing; onCreate applies the dialog style, and onCreateView
 * configures the window, inflates the layout and wires the views in initViews. Confirm is enabled
 * only while the text has a non-blank character, and a release above the input panel closes the
 * dialog without reporting input.
 */
package com.tortelix.mcloud.view.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.tortelix.mcloud.R;
import com.tortelix.mcloud.util.AppUtils;

public class InputDialog extends DialogFragment {

    /**
     * Receives the raw text, untrimmed, for example "  abc " exactly as typed.
     */
    public interface OnInputConfirmListener {
        void onInput(String input);
    }

    private OnInputConfirmListener listener;
    private String hint;
    private Context context;
    private View rootView;
    private EditText inputEdit;
    private TextView confirmView;

    /**
     * Must run after rootView is inflated, since every lookup goes through it.
     */
    private void initViews() {
        inputEdit = rootView.findViewById(R.id.edit_input);
        confirmView = rootView.findViewById(R.id.tv_confirm);

        inputEdit.setHint(this.hint);

        AppUtils.showKeyboardDelayed(inputEdit);
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Compares the release point with the panel's top; for example, with top 600, a
                // release at y 200 dismisses and one at 700 does nothing.
                int top = rootView.findViewById(R.id.input_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < top) {
                        dismiss();
                    }
                }
                // Consuming ACTION_DOWN is what lets ACTION_UP reach this listener.
                return true;
            }
        });
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs only after an edit, so confirm's starting state comes from the layout; "
                // " disables it, " a" enables it.
                if (s.toString().trim().length() > 0) {
                    confirmView.setEnabled(true);
                } else {
                    confirmView.setEnabled(false);
                }
            }
        });
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener the input is dropped, but dismiss is still called.
                if (listener != null) {
                    listener.onInput(inputEdit.getText().toString());
                }
                dismiss();
            }
        });
    }

    /**
     * Stored only in fields, not fragment arguments, so a dialog the framework recreates comes
     * back with a null hint and listener.
     */
    public void setup(Context context, String hint, OnInputConfirmListener onInputConfirmListener) {
        this.listener = onInputConfirmListener;
        this.hint = hint;
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate because the style has to be known before the framework builds the
        // dialog.
        setStyle(STYLE_NORMAL, R.style.InputDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireDialog works here because DialogFragment creates its dialog before onCreateView;
        // it throws when the fragment is not showing as a dialog.
        requireDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        rootView = inflater.inflate(R.layout.dialog_input, null);
        requireDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        initViews();
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

}
