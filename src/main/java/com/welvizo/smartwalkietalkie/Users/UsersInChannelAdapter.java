/*
 * Binds a list of UserEntity to RecyclerView rows and shows each user's nickname in a
 * UsersInChannelViewHolder. setList swaps in a new list and redraws every row.
 */
package com.welvizo.smartwalkietalkie.Users;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvizo.smartwalkietalkie.R;

import java.util.List;

public class UsersInChannelAdapter extends RecyclerView.Adapter {

	private List<UserEntity> items;
	
	UsersInChannelAdapter(List<UserEntity> ulist){
		items = ulist;
	}
	
    public void setList(List<UserEntity> ulist){
    	items = ulist;
    	notifyDataSetChanged();
    }
	
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        
    	View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_users_in_channel, parent, false);
 		
 		return new UsersInChannelViewHolder(v);
    }
	
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {

		UserEntity user = items.get(i);
		
		UsersInChannelViewHolder uicVH = (UsersInChannelViewHolder)holder;
		// String.valueOf turns a null nickname into the text "null" instead of throwing.
		uicVH.name.setText(String.valueOf(user.user_nickname));
		
	}

	@Override
	public int getItemCount() {
		// The count comes from whichever list was set last, by the constructor or by setList.
		return this.items.size();
	}

	

}
