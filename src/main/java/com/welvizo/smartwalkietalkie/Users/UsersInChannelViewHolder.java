/*
 * Looks up a channel user row's views once, when the holder is created: the whole row, the name
 * text and a connection toggle, so binding can use them directly.
 */
package com.welvizo.smartwalkietalkie.Users;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welvizo.smartwalkietalkie.R;

public class UsersInChannelViewHolder extends RecyclerView.ViewHolder {
	
	public View view;
	public TextView name;
	public ToggleButton isConnected;
	
	public UsersInChannelViewHolder(View itemView) {
		super(itemView);
		
		this.view = itemView;
		this.name = (TextView) itemView.findViewById(R.id.ucNametxt);
		this.isConnected = (ToggleButton) itemView.findViewById(R.id.ucIsConnetedBt);
		
	}

}
