/*
 * Holds one channel row's views, looked up once when the row is created so that binding doesn't
 * repeat findViewById.
 */
package com.welvizo.smartwalkietalkie.Channels;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvizo.smartwalkietalkie.R;

public class ChannelListViewHolder extends RecyclerView.ViewHolder {
    public TextView channelNumber;
    public TextView channelTitle;
    public Button btnChange;
    public ImageView lock;
    public View view;

    public ChannelListViewHolder(View itemView) {
        super(itemView);
        // Keeps the row's root view so callers can reach the whole row.
        view = itemView;
        channelNumber = (TextView) itemView.findViewById(R.id.channelsIdTxt);
        channelTitle = (TextView) itemView.findViewById(R.id.channelsTitleTxt);
        lock = (ImageView) itemView.findViewById(R.id.channelsLockImg);
    }
}
