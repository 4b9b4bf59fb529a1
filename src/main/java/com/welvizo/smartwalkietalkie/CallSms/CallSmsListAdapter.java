/*
 * Fills a RecyclerView with phonebook members, one row each with name and mobile number, and
 * reports a tapped row's member to an optional OnClickMemberListener. setList swaps the whole
 * backing list and redraws every row, which is how search results replace the full list.
 */
package com.welvizo.smartwalkietalkie.CallSms;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvizo.smartwalkietalkie.General.PhonebookReader;
import com.welvizo.smartwalkietalkie.R;

import java.util.List;

public class CallSmsListAdapter extends RecyclerView.Adapter{
    /**
     * Held by reference and read on every bind and count; setList is the way to change it.
     */
    private List<PhonebookReader.Member> items;
    private OnClickMemberListener listener;

    private Activity context;

    CallSmsListAdapter(Activity _context, List<PhonebookReader.Member> datas) {
        context = _context;
        items = datas;

    }

    public void setList(List<PhonebookReader.Member> lists){
        items = lists;
        notifyDataSetChanged();
    }

    public void setListener(OnClickMemberListener onClickMemberListener) {
        listener = onClickMemberListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_callsms, parent, false);

        return new CallSmsListViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final PhonebookReader.Member member = items.get(position);
        CallSmsListViewHolder vh = (CallSmsListViewHolder)viewHolder;

        vh.name.setText(member.name);
        vh.phone.setText(member.mobilePhone);

        // A new listener is attached on every bind and captures this position's member, so a
        // recycled row reports the member it currently shows, not the one it was first bound to.
        vh.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at click time, so one set after binding still works; with
                // none set, taps do nothing.
                if(listener != null){
                    listener.onClick(member);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
