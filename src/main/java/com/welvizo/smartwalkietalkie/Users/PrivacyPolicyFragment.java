/*
 * Shows the privacy policy text from an asset file in a dialog and stores the answer under
 * "UserAgreement" in SharedPreferencesCache: "yes" for agree, an empty string for cancel.
 * onCreateView inflates and wires the buttons, onActivityCreated loads the text, and onDismiss
 * forwards to the listener set with setOnDismissListener, which is how a caller reads the stored
 * answer.
 */
package com.welvizo.smartwalkietalkie.Users;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welvizo.smartwalkietalkie.Common.SharedPreferencesCache;
import com.welvizo.smartwalkietalkie.R;

import java.io.IOException;
import java.io.InputStream;

public class PrivacyPolicyFragment extends DialogFragment implements View.OnClickListener  {

	public static final String TAG = "PersonalInformationAgreementFragment";

	TextView tvPrivacyPolicyAgreement;
	Button btnAgree;
	Button btnCancel;
	
	DialogInterface.OnDismissListener listener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_privacy_policy, container, false);

		if(getArguments() != null)
		{
			// A "one button" argument set to true hides cancel and relabels agree as OK; tapping
			// it still stores "yes".
			boolean bOneButton = getArguments().getBoolean("one button");
			if(bOneButton)
			{
				view.findViewById(R.id.agreeCancelBt).setVisibility(View.GONE);
				((TextView)view.findViewById(R.id.agreeAgreeBt)).setText(getString(R.string.btn_ok));
			}
		}
		
		// UiInit has to run before UiListener, which uses the buttons that UiInit looks up.
		UiInit(view);
		UiListener();
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		// The text is loaded here, after onCreateView has looked up tvPrivacyPolicyAgreement.
		InitData(getActivity());
	}

	void UiInit(View v)
	{
		tvPrivacyPolicyAgreement = (TextView)v.findViewById(R.id.tvPersonalInformationAgreement);
		btnAgree = (Button)v.findViewById(R.id.agreeAgreeBt);
		btnCancel = (Button)v.findViewById(R.id.agreeCancelBt);
	}
	
	void UiListener()
	{
		btnAgree.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
	}
	
	void InitData(Context context)
	{
		try {
			
			InputStream is = context.getAssets().open("personal_information_agreement.txt");

			// The asset is read into one buffer sized by available() and decoded with the platform
			// default charset; an IOException is rethrown unchecked.
			int size = is.available();

			byte[] buffer = new byte[size];

			is.read(buffer);

			is.close();

			tvPrivacyPolicyAgreement.setText(new String(buffer));
			

		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == btnCancel.getId())
		{
			// Cancel stores an empty string instead of removing the key, so a caller that checks
			// for "yes" reads it as not agreed.
			SharedPreferencesCache.setData("UserAgreement", "");
			dismiss();
		}
		else if(v.getId() == btnAgree.getId())
		{
			SharedPreferencesCache.setData("UserAgreement", "yes");
			dismiss();
			
		}
		
	}
	
	// Every way the dialog closes, the buttons, back and a touch outside, ends here.
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		// The listener is optional; without one, closing the dialog only records the answer.
		if(listener != null)
			listener.onDismiss(dialog);
	}
	
	public void setOnDismissListener(DialogInterface.OnDismissListener listener)
	{
		this.listener = listener;
	}

	

}
