/*
 * Binds the channel list to a RecyclerView, with each row showing the channel's number, title and
 * a lock icon when it has a password. A tapped row's channel is passed to the change listener
 * given at construction.
 */
package com.welvizo.smartwalkietalkie.Channels;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvizo.smartwalkietalkie.R;

import java.util.ArrayList;

public class ChannelListAdapter extends RecyclerView.Adapter{
    private ArrayList<ChannelsEntity> items;
    private OnClickChannelChangeListener onClickChangeListener;

    ChannelListAdapter(ArrayList<ChannelsEntity> list, OnClickChannelChangeListener onClickChannelChange) {
        // Both arguments are required; either one being null fails construction with
        // IllegalArgumentException.
        if (list == null || onClickChannelChange == null) {
            throw new IllegalArgumentException("items data must not be null");
        }
        this.items = list;
        onClickChangeListener = onClickChannelChange;
    }

    /**
     * Replaces the list reference as a whole and redraws every row.
     */
    public void setList(ArrayList<ChannelsEntity> list) {
        this.items = list;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_channels, parent, false);

        return new ChannelListViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final ChannelsEntity channel = items.get(position);
        ChannelListViewHolder vh = (ChannelListViewHolder)viewHolder;
        vh.channelNumber.setText(String.valueOf(channel.channel_number));
        vh.channelTitle.setText(channel.channel_title);
        // A null password and an empty one both mean an open channel. INVISIBLE rather than GONE
        // keeps the icon's space, so the row layout does not shift between locked and open
        // channels.
        if (channel.channel_pw == null || channel.channel_pw.equals("")) {
            vh.lock.setVisibility(View.INVISIBLE);
        }
        else {
            vh.lock.setVisibility(View.VISIBLE);
        }
        // A new listener per bind captures this position's channel, so recycled rows report the
        // channel they currently show.
        vh.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onClickChangeListener != null){
                    onClickChangeListener.changeChannel(channel);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
