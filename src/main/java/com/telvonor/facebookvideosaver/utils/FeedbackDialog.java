/*
 * Feedback dialog with a text box, a send button and a close control; pressing send hands the
 * typed text to the listener. A text watcher keeps send disabled while the box is empty. Every
 * button click hides the soft keyboard first and clears the box last. Touching the dialog's body
 * also hides the keyboard.
 */
package com.telvonor.facebookvideosaver.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telvonor.facebookvideosaver.R;

public class FeedbackDialog extends AlertDialog implements View.OnClickListener {

    /**
     * Kept so hideKeyboard can reach the input method service.
     */
    private Context context;
    private IFeedbackDialogListener listener;
    private Button btnSubmit;
    private EditText edtFeedback;

    public FeedbackDialog(@NonNull Context context, IFeedbackDialogListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;

        View feedbackDialogContainer = getLayoutInflater().inflate(R.layout.dialog_feedback, null);
        btnSubmit = feedbackDialogContainer.findViewById(R.id.btn_send);
        TextView btnClose = feedbackDialogContainer.findViewById(R.id.btn_feedback_close);
        edtFeedback = feedbackDialogContainer.findViewById(R.id.edt_feedback);

        btnClose.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        // Returns false so the touch is not consumed and child views still receive it after the
        // keyboard is hidden.
        feedbackDialogContainer.setOnTouchListener((view, motionEvent) -> {
            hideKeyboard(edtFeedback);
            return false;
        });

        // Cleared before the watcher is attached, so this reset does not change the send button's
        // state.
        edtFeedback.setText("");
        edtFeedback.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Runs with the text as it was before the edit, so send is disabled whenever an
                // edit starts from an empty box.
                if (edtFeedback.getText().toString().isEmpty()) {
                    btnSubmit.setEnabled(false);
                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Decides the final state after every edit: any character, even a single space,
                // enables send, and deleting the last one disables it again.
                if (edtFeedback.getText().toString().isEmpty()) {
                    btnSubmit.setEnabled(false);
                } else {
                    btnSubmit.setEnabled(true);
                }
            }
        });
        setView(feedbackDialogContainer);
    }

    @Override
    public void onClick(View view) {
        // Hides the keyboard before dismissing, using the edit box's window token.
        hideKeyboard(edtFeedback);
        switch (view.getId()) {
            case R.id.btn_feedback_close:
                dismiss();
                break;
            case R.id.btn_send:
                String feedback = edtFeedback.getText().toString();
                // The listener must be non-null, or this call throws before the dialog is
                // dismissed.
                listener.onButtonSubmitClicked(feedback);
                dismiss();
                break;
        }
        // Runs after either button, so a reopened dialog starts empty; the watcher fires here and
        // disables send again.
        edtFeedback.setText("");
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Callback that receives the feedback text when send is pressed.
     */
    public interface IFeedbackDialogListener {
        void onButtonSubmitClicked(String feedback);
    }
}
