/*
 * Shows users in a RecyclerView, one row per UserEntity with its nickname, and passes the user of
 * a tapped row button to the listener. Each row's view also carries its user as a tag under
 * R.id.TagUserEntity.
 */
package com.welvizo.smartwalkietalkie.Individual;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvizo.smartwalkietalkie.R;
import com.welvizo.smartwalkietalkie.Users.UserEntity;

import java.util.List;

public class IndividualAdapter extends RecyclerView.Adapter {

	private List<UserEntity> items;
	private OnClickIndividualUserListener listener;

	IndividualAdapter(List<UserEntity> items) {

		this.items = items;
	}

	/**
	 * Replaces the whole list and redraws every row.
	 */
	public void setList(List<UserEntity> list) {
		this.items = list;
		this.notifyDataSetChanged();
	}
	
	public void setListener(OnClickIndividualUserListener listener) {
		this.listener = listener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		
		View view = LayoutInflater.from(viewGroup.getContext())
				.inflate(R.layout.list_item_individual, viewGroup, false);

		return new IndividualViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {

		final UserEntity user = this.items.get(i);
		final IndividualViewHolder holder = (IndividualViewHolder) viewHolder;

		holder.name.setText(String.valueOf(user.user_nickname));

		holder.view.setTag(R.id.TagUserEntity, user);

		// The listener is read at click time, so setListener takes effect even for rows already
		// bound.
		holder.button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(listener != null){
					listener.onClick(user);
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		
		return this.items.size();
	}
}
