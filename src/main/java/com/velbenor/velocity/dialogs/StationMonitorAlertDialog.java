package com.velbenor.velocity.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.velbenor.velocity.R;
import com.velbenor.velocity.beans.Station;
import com.velbenor.velocity.util.SharedPreferencesWrapper;

/**
 * The alert dialog used to start the station monitoring service
 * using the selected station
 */
public class StationMonitorAlertDialog extends DialogFragment {

    /**
     * The selected station by the user
     */
    private Station mStation;

    /**
     * Set the selected station
     * @param station the selected station
     */
    public void setStation(Station station) {
        // Only this setter and newInstance assign the station; the field is not saved with the
        // fragment's state.
        mStation = station;
    }

    /**
     * Create a new instance of the dialog
     * @param station the selected station
     */
    public static StationMonitorAlertDialog newInstance(Station station) {
        StationMonitorAlertDialog frag = new StationMonitorAlertDialog();
        // The station is kept in a field rather than in the arguments Bundle, so a dialog that the
        // system recreates starts with a null station.
        frag.setStation(station);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The view is inflated with no parent because the AlertDialog places it through setView.
        View view = inflater.inflate(R.layout.dialog_station_monitor, null);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.station_watcher_checkbox);
        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The choice is written to the main_settings preferences on every toggle, before
                // and regardless of which way the dialog closes.
                SharedPreferencesWrapper settings = new SharedPreferencesWrapper(getActivity(), getActivity().getResources().getString(R.string.main_settings));
                settings.putBoolean(getActivity().getResources().getString(R.string.hide_service_monitor_dialog), isChecked);

            }
        });
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.station_monitor_alert_dialog_title)
                .setMessage(R.string.station_monitor_alert_dialog_content)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The host activity must implement
                                // OnStationMonitorServiceListener, or the cast throws
                                // ClassCastException.
                                if(mStation != null) {
                                    ((OnStationMonitorServiceListener) getActivity()).startStationMonitorService(mStation);
                                }
                            }
                        }
                )
                .setView(view)
                .create();

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling by back press or an outside touch starts monitoring exactly as OK does, so
        // dismissing never skips the service.
        if(mStation != null) {
            ((OnStationMonitorServiceListener) getActivity()).startStationMonitorService(mStation);
        }
    }


    /**
     * Interface used by the activity to start the station monitoring service
     * using the selected station
     */
    public interface OnStationMonitorServiceListener {

        /**
         * Start the station monitoring service using the selected station
         * @param station the selected station
         */
        void startStationMonitorService(Station station);
    }
}
