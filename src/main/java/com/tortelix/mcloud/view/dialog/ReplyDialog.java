package com.tortelix.mcloud.view.dialog;

import android.content.Context;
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

/**
 * Input strip for a message, built like InputDialog. setup() must run before the dialog is shown.
 */
public class ReplyDialog extends DialogFragment {

    public interface ReplyListener {
        void onReply(String content);
    }

    private ReplyListener listener;
    private String text;
    private View rootView;
    private EditText inputEdit;
    private TextView confirmView;

    private void initViews() {
        inputEdit = rootView.findViewById(R.id.edit_input);
        confirmView = rootView.findViewById(R.id.tv_confirm);

        AppUtils.showKeyboardDelayed(inputEdit);
        // A tap above input_layout (a direct child of rootView) dismisses.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int top = rootView.findViewById(R.id.input_layout).getTop();
                if (event.getAction() == MotionEvent.ACTION_UP && (int) event.getY() < top) {
                    dismiss();
                }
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
                confirmView.setEnabled(s.toString().trim().length() > 0);
            }
        });
        // Set after the watcher, so OK starts enabled only for a non-blank text.
        inputEdit.setText(this.text);
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onReply(inputEdit.getText().toString());
                }
                dismiss();
            }
        });
    }

    public void setup(Context context, String text, ReplyListener replyListener) {
        this.listener = replyListener;
        this.text = text;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, 2131689834);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        requireDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        rootView = inflater.inflate(2131492940, null);
        requireDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        initViews();
        return rootView;
    }

}
