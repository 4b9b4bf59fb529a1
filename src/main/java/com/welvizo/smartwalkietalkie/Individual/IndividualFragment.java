package com.welvizo.smartwalkietalkie.Individual;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvizo.smartwalkietalkie.R;
import com.welvizo.smartwalkietalkie.Users.UserEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the channel members for a one-to-one call. A row's button goes to the listener, which
 * handles the choice (and refuses picking yourself). The caller sets the style.
 */
public class IndividualFragment extends DialogFragment implements View.OnClickListener {

	public static final String TAG = "IndividualFragment";

	private List<UserEntity> userList;
	private OnClickIndividualUserListener listener;

	public static IndividualFragment newInstance(List<UserEntity> ulist) {
		IndividualFragment fragment = new IndividualFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		// IndividualAdapter needs a list that is not null.
		fragment.userList = (ulist != null) ? ulist : new ArrayList<UserEntity>();
		return fragment;
	}

	public void setListener(OnClickIndividualUserListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.dialog_individual, container, false);

		view.findViewById(R.id.indiCloseBt).setOnClickListener(this);

		IndividualAdapter adapter = new IndividualAdapter(userList);
		adapter.setListener(listener);
		((RecyclerView) view.findViewById(R.id.indiListview)).setAdapter(adapter);

		return view;
	}

	@Override
	public void onClick(View v) {

		switch(v.getId()){
		case R.id.indiCloseBt:
			dismiss();
			break;
		}

	}

}
