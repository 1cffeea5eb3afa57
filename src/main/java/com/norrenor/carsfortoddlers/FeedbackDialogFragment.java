/*
 * Everything the dialog shows is read from its arguments when the dialog is made, so a recreated
 * fragment rebuilds the same dialog. The buttons go into a vertical LinearLayout that is set as
 * the alert's custom view. Results go straight to the hosting activity, which must implement
 * FeedbackListener or the cast in notifyListener throws.
 */
package com.norrenor.carsfortoddlers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

/**
 * One step of the feedback flow: a dialog with a title, a text and one button (with its icon) per
 * entry of "button_txt_ids". Button i tells the activity onButtonClicked(dialogId, i); cancelling
 * the dialog tells it onButtonClicked(dialogId, -1).
 */
public class FeedbackDialogFragment extends DialogFragment {

    /**
     * Implemented by the activity that shows this dialog.
     */
    public interface FeedbackListener {
        void onButtonClicked(int dialogId, int buttonIndex);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        int[] buttonTxtIds = args.getIntArray("button_txt_ids");
        // This array is indexed with the same i as the texts, so it needs at least as many
        // entries; an entry of 0 gives a button with no icon.
        int[] buttonIcnIds = args.getIntArray("button_icon_ids");

        LinearLayout buttons = new LinearLayout(requireContext());
        buttons.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < buttonTxtIds.length; i++) {
            // The click listener runs later and needs an effectively final copy holding this
            // button's index.
            final int buttonIndex = i;
            Button button = new Button(requireContext());
            button.setText(buttonTxtIds[i]);
            button.setCompoundDrawablesWithIntrinsicBounds(buttonIcnIds[i], 0, 0, 0);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismissing does not count as cancelling, so onCancel is not called and each
                    // tap reports exactly one index.
                    dismiss();
                    notifyListener(buttonIndex);
                }
            });
            buttons.addView(button);
        }

        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getInt("dialog_title"))
                .setMessage(args.getInt("dialog_text"))
                .setView(buttons)
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        notifyListener(-1);
    }

    private void notifyListener(int buttonIndex) {
        ((FeedbackListener) requireActivity()).onButtonClicked(requireArguments().getInt("dialog_id"), buttonIndex);
    }
}
