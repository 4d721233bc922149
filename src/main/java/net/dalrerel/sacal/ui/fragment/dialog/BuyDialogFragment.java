/*
 * Shows a title-less dialog offering the paid upgrade, and reports each showing and each button
 * choice through Utils.sendEvent under the "/pro" path. The confirm button closes the dialog and
 * then hands the activity to Utils.buyPro. The cancel button only closes it.
 */
package net.dalrerel.sacal.ui.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import net.dalrerel.sacal.R;
import net.dalrerel.sacal.Utils;

public class BuyDialogFragment extends DialogFragment {

    public BuyDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs each time the dialog becomes visible again, so returning to a still-open
        // dialog logs another "show".
        Utils.sendEvent("/pro", "dialog",
                "show", 0L);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // remove header
        getDialog()
                .getWindow()
                .requestFeature(Window.FEATURE_NO_TITLE);

        // Passing false leaves it to the dialog to attach the returned view as its content.
        View v = inflater.inflate(R.layout.fragment_dialog_buy, container, false);

        Button ok = (Button)v.findViewById(R.id.dialog_ok);
        Button cancel = (Button)v.findViewById(R.id.dialog_cancel);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.sendEvent("/pro", "dialog",
                        "ok", 0L);
                // The dialog is closed before the purchase flow begins.
                BuyDialogFragment.this.dismiss();
                Utils.buyPro(getActivity());
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.sendEvent("/pro", "dialog",
                        "dismiss", 0L);
                BuyDialogFragment.this.dismiss();
            }
        });

        return v;
    }

    public static BuyDialogFragment newInstance() {
        return new BuyDialogFragment();
    }

}
