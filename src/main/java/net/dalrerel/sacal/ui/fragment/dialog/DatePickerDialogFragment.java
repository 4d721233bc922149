package net.dalrerel.sacal.ui.fragment.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Date picker opened on the day given in the arguments (Year, Month, Day) and bounded by Mindate
 * and Maxdate (milliseconds). The picked day goes to the listener.
 */
public class DatePickerDialogFragment extends DialogFragment {

    private DatePickerDialog.OnDateSetListener listener;

    public void setListener(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), listener,
                args.getInt("Year"), args.getInt("Month"), args.getInt("Day"));
        dialog.getDatePicker().setMinDate(args.getLong("Mindate"));
        dialog.getDatePicker().setMaxDate(args.getLong("Maxdate"));
        return dialog;
    }
}
