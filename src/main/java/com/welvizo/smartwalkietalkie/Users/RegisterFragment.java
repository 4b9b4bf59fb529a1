/*
 * Shows the sign-up dialog: phone number prefilled from SharedPreferencesCache, password with
 * confirmation, nickname and a privacy policy checkbox. The checkbox or the agreement button opens
 * PrivacyPolicyFragment, and when that dialog closes the checkbox is set from the stored
 * "UserAgreement" value. join checks the fields in order and stops at the first failure, then
 * sends a UserEntity through UsersOperator.join. The reply code picks what happens next: the
 * returned user is cached, an "already registered" alert is shown, an alert closes the app, or a
 * network error toast appears.
 */
package com.welvizo.smartwalkietalkie.Users;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.welvizo.smartwalkietalkie.Common.BaseApplication;
import com.welvizo.smartwalkietalkie.Common.SharedPreferencesCache;
import com.welvizo.smartwalkietalkie.Http.HttpRequestAsync;
import com.welvizo.smartwalkietalkie.Http.ResponseCodes;
import com.welvizo.smartwalkietalkie.Http.ResponseMessageEntity;
import com.welvizo.smartwalkietalkie.R;

public class RegisterFragment extends DialogFragment implements View.OnClickListener  {

	public static final String TAG = "RegisterFragment";
	
	/**
	 * @return A new instance of fragment RegisterFragment.
	 */
	public static RegisterFragment newInstance() {
		RegisterFragment fragment = new RegisterFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}
	
	public RegisterFragment() {
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.dialog_join, container, false);
		
		view.findViewById(R.id.joinCancelBt).setOnClickListener(this);
		view.findViewById(R.id.joinRegisterBt).setOnClickListener(this);
		view.findViewById(R.id.joinAgreementBt).setOnClickListener(this);
		// A tap on the checkbox also opens the policy dialog; its final checked state is set when
		// that dialog closes, not by the tap itself.
		view.findViewById(R.id.joinAgreementCb).setOnClickListener(this);
		
		String phone_number = SharedPreferencesCache.getRealPhoneNumber();
		// A missing phone number only shows a toast and leaves the field empty for the user to
		// type.
		if(phone_number == null || phone_number.equals(""))
			Toast.makeText(getActivity(), "전화번호를 가져올 수 없습니다.", Toast.LENGTH_SHORT).show();
		
		if(phone_number != null && !phone_number.equals(""))
			((EditText)view.findViewById(R.id.joinPhonenumberEt)).setText(phone_number);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	}
	
	
	
	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.joinAgreementBt:
		case R.id.joinAgreementCb:
			personalAgreements();
			break;
		case R.id.joinCancelBt:
			dismiss();
			break;
		case R.id.joinRegisterBt:
			join();
			break;
		}
		
	}
	
	void join(){
		
		EditText phoneEt = (EditText) getView().findViewById(R.id.joinPhonenumberEt);
		String phonenumber = phoneEt.getText().toString();
		// Checks run in this order: phone at least 8 characters, password at least 6, confirmation
		// equal, nickname at least 2, agreement checked. For example, a 7-character phone number
		// stops at the first check, with focus on that field.
		if(phonenumber.length() < 8){
			Toast.makeText(getActivity(), "전화번호를 입력해주세요", Toast.LENGTH_SHORT).show();
			phoneEt.requestFocus();
		}
		else{
			
			EditText pass1Et = (EditText) getView().findViewById(R.id.joinPasswordEt);
			String pass1 = pass1Et.getText().toString();
			if(pass1.length() < 6){

				Toast.makeText(getActivity(), "비밀번호는 6자 이상 입력해주세요.", Toast.LENGTH_SHORT).show();
				pass1Et.requestFocus();
			}
			else{
				EditText pass2Et = (EditText) getView().findViewById(R.id.joinPasswordVerifyEt);
				String pass2 = pass2Et.getText().toString();
				if(!pass1.equals(pass2)){
					Toast.makeText(getActivity(), "비밀번호가 서로 다릅니다.", Toast.LENGTH_SHORT).show();
					pass2Et.requestFocus();
				}
				else{
					
					EditText nickEt = (EditText) getView().findViewById(R.id.joinNicknameEt);
					String nickname = nickEt.getText().toString();
					if(nickname.length() < 2){
						Toast.makeText(getActivity(), getString(R.string.nickname)+ "을 입력해주세요.", Toast.LENGTH_SHORT).show();
						nickEt.requestFocus();
					}
					else{
						
						
						EditText nameEt = (EditText) getView().findViewById(R.id.joinNameEt);
							// The name field is overwritten with the nickname, so the name sent
							// always equals the nickname, whatever was typed there.
							nameEt.setText(nickname);
							String name = nickname;
							
							CheckBox agreement = (CheckBox) getView().findViewById(R.id.joinAgreementCb);
							if(!agreement.isChecked()){
								Toast.makeText(getActivity(), "개인정보 보호방침에 동의해야 합니다..", Toast.LENGTH_SHORT).show();
							}
							else{
								final UserEntity user = new UserEntity();
								user.user_phone_number = phonenumber;
								user.user_device = SharedPreferencesCache.getDeviceUUID();
								user.user_pw = pass1;
								user.user_nickname = nickname;
								
								user.user_name = name;
								
								UsersOperator.join(user, new HttpRequestAsync.OnCompleteListener() {
									
									@Override
									public void onSuccess(String result) {
										// An empty body, or one that Gson parses to null, is
										// handled like an error reply.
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
													// On CodeOk the msg field holds the new user as
													// JSON; an id of 0 means no account was created and
													// is reported through onError as a network error.
													UserEntity resultUser = gson.fromJson(res.msg, UserEntity.class); 
													if(resultUser.id == 0)
														onError(202, result);
													else{
														// The typed password is copied onto the returned
														// user before that user is cached as the current
														// user.
														resultUser.user_pw = user.user_pw;
														SharedPreferencesCache.setCurrentUser(resultUser);
														
														Toast.makeText(BaseApplication.getApplication().getApplicationContext(),
																 "등록되었습니다.", Toast.LENGTH_LONG).show();
														
														dismiss();
													}
													break;
												// The phone number already exists: the alert's
												// confirm button closes both the alert and this
												// registration dialog.
												case ResponseCodes.CodeInsertionExist:
													
													AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
													alert.setPositiveButton(getString(R.string.confirm),new DialogInterface.OnClickListener(){
														@Override
														public void onClick(DialogInterface dialog, int which) {
															dialog.dismiss();
														
															RegisterFragment.this.dismiss();
														}
													});
													alert.setMessage(getString(R.string.phonenumberExist));
													alert.show();
													
													break;
												// Code 405 shows an alert that cannot be cancelled,
												// and its only button closes the dialog and calls
												// BaseApplication.destroyApp.
												case 405:
													alert = new AlertDialog.Builder(getActivity());
													alert.setPositiveButton(getString(R.string.confirm),new DialogInterface.OnClickListener(){
														@Override
														public void onClick(DialogInterface dialog, int which) {
															dialog.dismiss();
															
															RegisterFragment.this.dismiss();
															
															BaseApplication.destroyApp();
														}
													});
										            
													alert.setCancelable(false);
													alert.setMessage("앱을 실행할 수 없습니다.");
													alert.show();
													break;
												default:
													onError(404,result);
													break;
												}
										}
									}
									
									@Override
									public void onFail(String result) {
										// A request that failed to complete shows network_failure;
										// every bad reply routed to onError shows network_error,
										// whatever the responseCode.
										Toast.makeText(BaseApplication.getApplication().getApplicationContext(),
													 getString(R.string.network_failure), Toast.LENGTH_LONG).show();
									}

									@Override
									public void onError(int responseCode, String result) {
										Toast.makeText(BaseApplication.getApplication().getApplicationContext(),
												 getString(R.string.network_error), Toast.LENGTH_LONG).show();
									}

								});
								
							}
					}

				}
			}
		}
		
	}
	
	void personalAgreements(){
		PrivacyPolicyFragment dialog = new PrivacyPolicyFragment();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				
				// The value comes from PrivacyPolicyFragment; anything but "yes", including the
				// empty string from cancel or a missing key, unchecks the box.
				String strResult = SharedPreferencesCache.getStringData("UserAgreement");
				CheckBox agreement = (CheckBox) getView().findViewById(R.id.joinAgreementCb);
				
				if(strResult != null && strResult.equals("yes"))
				{
					agreement.setChecked(true);
					Toast.makeText(getActivity(), "개인정보 보호방침에 동의하셨습니다.", Toast.LENGTH_SHORT).show();
				}
				else
				{
					agreement.setChecked(false);
				}
				
			}
		});
		// Theme 0 lets DialogFragment choose its default theme for the no-title style.
		dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		dialog.show(getFragmentManager(), PrivacyPolicyFragment.TAG);
	}
	
}
