/*
 * Shows a two-button confirmation dialog for an emergency call, using its own no-title Holo style.
 * Both buttons go through onClick. The confirm button hands control to whichever listener was set
 * with setOnCompleteListener, so the dialog's closing on confirm depends on that listener.
 */
package com.welvizo.smartwalkietalkie.Talkie;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvizo.smartwalkietalkie.Common.OnCompleteListener;
import com.welvizo.smartwalkietalkie.R;

/**
 * Asks to confirm an emergency call. Confirm only calls onCompleteListener (with null); the caller
 * dismisses the dialog and sends the request. Cancel dismisses.
 */
public class EmergencyFragment extends DialogFragment implements View.OnClickListener {

    public static final String TAG = "EmergencyFragment";

    /**
     * Package-visible and null until set; while it is null, confirm falls back to dismissing, so
     * the dialog does not stay open.
     */
    OnCompleteListener onCompleteListener;

    public static EmergencyFragment newInstance() {
        EmergencyFragment fragment = new EmergencyFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set in onCreate, so the style applies before the dialog is created.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_emergency, container, false);

        view.findViewById(R.id.emCancelBt).setOnClickListener(this);
        view.findViewById(R.id.emOkBt).setOnClickListener(this);

        return view;
    }

    public EmergencyFragment setOnCompleteListener(OnCompleteListener listener) {
        onCompleteListener = listener;
        // Returns this, so it can be chained onto newInstance before the dialog is shown.
        return this;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.emCancelBt:
                dismiss();
                break;
            case R.id.emOkBt:
                // With a listener set, confirm leaves the dialog open, and closing it is up to the
                // listener.
                if (onCompleteListener != null)
                    onCompleteListener.onComplete(null);
                else
                    dismiss();
                break;
            default:
                break;
        }
    }
}
