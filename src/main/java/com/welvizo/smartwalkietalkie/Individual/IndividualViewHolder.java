/*
 * Holds an IndividualAdapter row view with its name text and connect button, found once when the
 * holder is created so each bind reuses them.
 */
package com.welvizo.smartwalkietalkie.Individual;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welvizo.smartwalkietalkie.R;

public class IndividualViewHolder extends RecyclerView.ViewHolder {

	public TextView name;
	public TextView button;
	public View view;

	public IndividualViewHolder(View itemView) {
		super(itemView);
		view = itemView;
		name = (TextView) itemView.findViewById(R.id.indiNametxt);
		button = (TextView) itemView.findViewById(R.id.indiConnBtn);
	}

}
