/*
 * A dialog that lists users in a RecyclerView and has a close button. A caller gives it the list
 * through setUserList before the view exists, and onCreateView passes that list to setListAdapter.
 * Calling setListAdapter later replaces the adapter with one built on the new list.
 */
package com.welvizo.smartwalkietalkie.Users;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvizo.smartwalkietalkie.R;

import java.util.List;

public class UsersInChannelFragment extends DialogFragment implements View.OnClickListener {

	public static final String TAG = "UsersInChannelFragment";
	
	private RecyclerView listView;
    UsersInChannelAdapter adapter;
    
    private List<UserEntity> userList;
    
    /**
     * @return A new instance of fragment UsersInChannelFragment.
     */
    public static UsersInChannelFragment newInstance() {
        UsersInChannelFragment fragment = new UsersInChannelFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    
    public UsersInChannelFragment() {
            
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	
    	requestUserList();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	View view = inflater.inflate(R.layout.dialog_users_in_channel, container, false);
    	
    	view.findViewById(R.id.listsCloseBt).setOnClickListener(this);
    	
    	listView = (RecyclerView) view.findViewById(R.id.listsListview);
    	
    	// Uses the list stored by setUserList; if none was set, the adapter gets null.
    	setListAdapter(userList);
    	
    	return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
    }
    
    
    void requestUserList(){
    	
    }
	
	/**
	 * Only stores the list; once the view exists, call setListAdapter to show a new one.
	 */
	public void setUserList(List<UserEntity> ulist){
		
		userList = ulist;
		
	}
	
	public void setListAdapter(List<UserEntity> ulist){
		
		// applied once the list view is there: while the view is being created or after
		if(listView != null || getView() != null) {
			
			// A new adapter is built on each call instead of calling setList on the current one.
			adapter = new UsersInChannelAdapter(ulist);
			
			// The view is looked up only when onCreateView has not stored it yet.
			if(listView == null)
				listView = (RecyclerView) getView().findViewById(R.id.listsListview);
			
			listView.setAdapter(adapter);
			listView.invalidate();
		}
		
	}
	
   
    @Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.listsCloseBt:
			dismiss();
			break;
		}
		
	}
	
}
