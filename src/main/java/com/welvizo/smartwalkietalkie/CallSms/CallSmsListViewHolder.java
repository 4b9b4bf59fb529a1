/*
 * Holds a contact row's root view and its name and phone text views, looked up once when the row
 * is inflated, so CallSmsListAdapter can rebind recycled rows without searching the layout again.
 */
package com.welvizo.smartwalkietalkie.CallSms;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welvizo.smartwalkietalkie.R;

public class CallSmsListViewHolder extends RecyclerView.ViewHolder {
    public View view;

    public TextView name;
    public TextView phone;


    public CallSmsListViewHolder(View itemView) {
        super(itemView);
        // The root is kept so the whole row can act as the click target.
        view = itemView;

        name = (TextView) itemView.findViewById(R.id.smsNameTxt);
        phone = (TextView) itemView.findViewById(R.id.smsPhoneTxt);
    }
}
