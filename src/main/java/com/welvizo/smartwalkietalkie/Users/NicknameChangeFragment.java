/*
 * Shows a dialog for editing the user's global nickname and, when a channel is active, a nickname
 * for that channel. onCreateView fills both fields from SharedPreferencesCache and disables the
 * channel field when GlobalVars.ChannelId is empty; the OK button runs requestUpdateNickname. The
 * channel nickname is stored locally right away, while a changed global nickname goes to the
 * server through UsersOperator.updateNickname. Only a CodeOk reply updates the cached user, sends
 * the user info to the channel socket and notifies the listener set with setOnCompleteListener.
 */
package com.welvizo.smartwalkietalkie.Users;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.welvizo.smartwalkietalkie.Common.BaseApplication;
import com.welvizo.smartwalkietalkie.Common.GlobalVars;
import com.welvizo.smartwalkietalkie.Common.OnCompleteListener;
import com.welvizo.smartwalkietalkie.Common.SharedPreferencesCache;
import com.welvizo.smartwalkietalkie.Http.HttpRequestAsync;
import com.welvizo.smartwalkietalkie.Http.ResponseCodes;
import com.welvizo.smartwalkietalkie.Http.ResponseMessageEntity;
import com.welvizo.smartwalkietalkie.R;
import com.welvizo.smartwalkietalkie.SocketControl.SocketMediaControl;

import java.io.IOException;

/**
 * Description: 닉네임 변경
 */
public class NicknameChangeFragment extends DialogFragment implements View.OnClickListener {

	public static final String TAG = "NicknameChangeFragment";
	
	/**
	 * Optional callback that receives the new nickname once the server accepts it; it is not
	 * called when only the channel nickname changed.
	 */
	OnCompleteListener onCompleteListener;
	
	/**
	 * @return A new instance of fragment NicknameChangeFragment.
	 */
	public static NicknameChangeFragment newInstance() {
	    NicknameChangeFragment fragment = new NicknameChangeFragment();
	    Bundle args = new Bundle();
	    fragment.setArguments(args);
	    return fragment;
	}
	
	public NicknameChangeFragment() {
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// No title bar, drawn with the Holo dialog theme.
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.dialog_nickname, container, false);
		
		view.findViewById(R.id.nnCancelBt).setOnClickListener(this);
		view.findViewById(R.id.nnOkbt).setOnClickListener(this);
		
		((EditText)view.findViewById(R.id.nnNicknameEt)).setText(SharedPreferencesCache.getCurrentUser().user_nickname);
		EditText etChannelNickname = ((EditText)view.findViewById(R.id.nnChannelNicknameEt)); 
		// An empty channel id means the dialog was opened outside a channel, so the channel field
		// stays blank and cannot be edited or focused.
		if(GlobalVars.ChannelId.isEmpty()){
			etChannelNickname.setEnabled(false); 
			etChannelNickname.setFocusable(false);
			//무선채널에서 호출한 것이 아닌경우
		} 
		else
			etChannelNickname.setText(SharedPreferencesCache.getChannelNickname(GlobalVars.ChannelId));
		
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
	
	/**
	 * Returns this so the call can be chained after newInstance().
	 */
	public NicknameChangeFragment setOnCompleteListener(OnCompleteListener listener){
		onCompleteListener = listener;
		return this;
	}
	
	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.nnCancelBt:
			dismiss();
			break;
		case R.id.nnOkbt:
			requestUpdateNickname();
			break;
		}
		
	}
	
	void requestUpdateNickname(){
		
		final UserEntity user = SharedPreferencesCache.getCurrentUser();
		if(user == null)
			dismiss();
		
		final EditText nickEd = (EditText) getView().findViewById(R.id.nnNicknameEt);
		final String nick = nickEd.getText().toString();
		// A nickname shorter than two characters stops here with a toast and focus on the field,
		// and nothing is saved; for example "A" is rejected and "Al" passes.
		if(nick == null || nick.equals("") || nick.length() < 2){
			Toast.makeText(getActivity(), "새로운 닉네임을 입력하세요", Toast.LENGTH_SHORT).show();
			nickEd.requestFocus();
		}
		else{

			EditText etChannelNickname = (EditText)getView().findViewById(R.id.nnChannelNicknameEt);
			String channelNick = etChannelNickname.getText().toString();
			// The channel nickname is saved locally before the global nickname is checked, so it
			// stays saved even if the server request later fails; an empty channel field leaves
			// the stored value as it was.
			if(!GlobalVars.ChannelId.isEmpty() && (channelNick != null && !channelNick.isEmpty()))
				SharedPreferencesCache.setChannelNickname(GlobalVars.ChannelId, channelNick);
			
			// An unchanged global nickname needs no server call: only the channel nickname may
			// have changed, so the dialog reports that and closes without calling
			// onCompleteListener.
			if(nick.equals(user.user_nickname)){
				Toast.makeText(getActivity(), "채널 닉네임이 변경되었습니다.", Toast.LENGTH_SHORT).show();
				dismiss();
			}
			else
			{
				UsersOperator.updateNickname(nick, new HttpRequestAsync.OnCompleteListener() {
					
					@Override
					public void onSuccess(String result) {
						// An empty body, or one that Gson parses to null, is handled like an error
						// reply and shows the network error toast.
						if(result == null || result.equals(""))
							onError(404,result);
						else{
							Gson gson = new Gson();
							ResponseMessageEntity res = gson.fromJson(result, ResponseMessageEntity.class);
							if(res == null)
								onError(404,result);
							else
								switch(res.code){
								case ResponseCodes.CodeOk:
									
									// The cached user is read again and written back with the new
									// nickname, so later reads of SharedPreferencesCache see the
									// change.
									UserEntity currentUser = SharedPreferencesCache.getCurrentUser();
									currentUser.user_nickname = nick;
									SharedPreferencesCache.setCurrentUser(currentUser);
									
									// The socket send runs on its own thread so its I/O does not
									// block this callback; an IOException there is only printed,
									// and the nickname stays changed.
									if(GlobalVars.ChannelId != null && !GlobalVars.ChannelId.isEmpty()){
										/**
										 *	채널 안이었으면 변경된 사용자 정보를 채널에 전송
										 */
										new Thread(){
											public void run() {
												try {
													SocketMediaControl.socketInstence().sendUserInfo();
												} catch (IOException e) {
													
													e.printStackTrace();
												}
											};
											
										}.start();
									}
									
									// The toast uses the application context because the dialog is
									// dismissed right after.
									Toast.makeText(BaseApplication.getApplication(), "닉네임이 변경되었습니다.", Toast.LENGTH_SHORT).show();
									
									dismiss();
									
									// The listener runs after dismiss and gets the nickname that
									// the server accepted.
									if(onCompleteListener != null)
										onCompleteListener.onComplete(nick);
									break;
								// Any code other than CodeOk gets the same network error toast as
								// a failed request.
								default:
									onError(404,result);
									break;
								}
						}
					}
					
					// The application's strings and context, as the dialog may be closed by now.
					@Override
					public void onFail(String result) {
						Toast.makeText(BaseApplication.getApplication().getApplicationContext(),
									 BaseApplication.getApplication().getString(R.string.network_failure), Toast.LENGTH_LONG).show();
					}

					@Override
					public void onError(int responseCode, String result) {
						Toast.makeText(BaseApplication.getApplication().getApplicationContext(),
								 BaseApplication.getApplication().getString(R.string.network_error), Toast.LENGTH_LONG).show();
					}

				});
			}
		}
		
	}
	
}
