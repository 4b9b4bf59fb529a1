/*
 * Runs the app's only screen. On creation with no network it only offers a retry dialog. Otherwise
 * it starts a Play Store version check, verifies Google Play services, waits on a background
 * thread for a Firebase token, then either logs in automatically or shows a login dialog. A
 * successful login adds a TalkieFragment, which then sees every key event first. Other components
 * control the activity through the Handler registered with BaseApplication: its messages call
 * restart(), which schedules a relaunch through AlarmManager and finishes, or destroy(). The
 * ongoing notification posted at creation is cancelled in onDestroy, which then kills the process.
 */
package com.welvizo.smartwalkietalkie;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.welvizo.smartwalkietalkie.Common.BaseApplication;
import com.welvizo.smartwalkietalkie.Common.MediaButtonIntentReceiver;
import com.welvizo.smartwalkietalkie.Common.SharedPreferencesCache;
import com.welvizo.smartwalkietalkie.General.CreateProgressDialog;
import com.welvizo.smartwalkietalkie.General.DialogDismissListener;
import com.welvizo.smartwalkietalkie.General.WsLog;
import com.welvizo.smartwalkietalkie.General.WsStringUtil;
import com.welvizo.smartwalkietalkie.Http.HttpRequestAsync;
import com.welvizo.smartwalkietalkie.Http.ResponseCodes;
import com.welvizo.smartwalkietalkie.Http.ResponseMessageEntity;
import com.welvizo.smartwalkietalkie.Receiver.NetworkStateReceiver;
import com.welvizo.smartwalkietalkie.Receiver.WtCallReceiver;
import com.welvizo.smartwalkietalkie.Talkie.TalkieFragment;
import com.welvizo.smartwalkietalkie.Talkie.TestFragment;
import com.welvizo.smartwalkietalkie.Users.LoginFragment;
import com.welvizo.smartwalkietalkie.Users.UserEntity;
import com.welvizo.smartwalkietalkie.Users.UsersOperator;

import org.jsoup.Jsoup;

public class MainActivity extends Activity {
	/**
	 * Set to true by startFragment at the moment the main fragment is added.
	 */
	boolean initialized;

	/**
	 * Relaunch intent built by the first restart() call and reused afterwards, so the alarm
	 * cancelled and set there is always the same one.
	 */
	PendingIntent mPendingIntent;
	Thread.UncaughtExceptionHandler mUEHandler;

	private Handler mainHandler;
	/**
	 * Set by the handler's Restart and Destroy messages and by the restart dialog's buttons. While
	 * isDestroying is true, startFragment, initialize and both login callbacks do nothing, and a
	 * Restart message only shows a toast; a Restart arriving while isRestarting is true also only
	 * shows a toast.
	 */
	private boolean isDestroying = false;
	private boolean isRestarting = false;


	/**
	 * Stays null until startFragment runs, so restart() and dispatchKeyEvent check it before use.
	 */
	TalkieFragment mainFragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Registers this activity with BaseApplication before anything else so the application can
		// reach the current UI; onResume repeats this after every return to the front.
		BaseApplication.setUiActivity(this);

        // Without a network none of the start-up work runs: cancel finishes the activity, and
        // confirm asks BaseApplication to restart the app.
        if(!NetworkStateReceiver.getInstance().isNetworkAvailable()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    MainActivity.this.destroy();
                }
            });
            alert.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    BaseApplication.restartApp();
                }
            });
            alert.setMessage("인터넷에 연결할 수 없습니다.\n재시도 하겠습니까?");
            alert.show();
        }
        else {
            // Hardware volume keys adjust the media stream while this activity is in front.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            // Runs in the background alongside initialize() and may later put a non-cancellable
            // update dialog over the screen.
            new GetVersionCode().execute();

            initialize();
            AudioManager aManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Media button presses, such as a headset button, go to MediaButtonIntentReceiver;
            // restart() unregisters an equal ComponentName.
            aManager.registerMediaButtonEventReceiver(new ComponentName(this, MediaButtonIntentReceiver.class));
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            WsLog.i("onStart");

            registerReceiver();

            // Posts the ongoing notification that onDestroy removes.
            showNotiBar();
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		WsLog.e("mainactivity::" + requestCode + "::" + resultCode);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// If NetworkStateReceiver flagged an offline period, the flag is cleared and the task goes
		// to the background instead of staying in front.
		if(NetworkStateReceiver.isNetworkOfflined()) {
			NetworkStateReceiver.setNetworkOfflined(false);
			moveTaskToBack(true);
		}
		// The phone call listener is set up on every start, not only the first.
		WtCallReceiver.initPhoneCallListener(this);
		WsLog.i("onResume: network offlined:" + NetworkStateReceiver.isNetworkOfflined());
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports the resumed state to BaseApplication; onPause reports the matching paused state.
		BaseApplication.setUiActivity(this);
		BaseApplication.activityResumed();
		WsLog.i("onResume: network offlined:" + NetworkStateReceiver.isNetworkOfflined());
	}

	/**
	 * Called after a successful auto-login or when the login dialog closes with success, both of
	 * which can arrive from asynchronous callbacks after the state is saved.
	 * commitAllowingStateLoss lets the transaction run even then instead of throwing.
	 */
	void startFragment() {
		if(!isFinishing() && !isDestroying) {
			initialized = true;
			mainFragment = new TalkieFragment();
			getFragmentManager().beginTransaction().add(R.id.container_main, mainFragment).commitAllowingStateLoss();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		BaseApplication.activityPaused();
	}

	void registerReceiver() {
	}

	void unregisterReceiver() {
	}

	void testFragment() {
		// Adds a TestFragment to the same container with a plain commit.
		getFragmentManager().beginTransaction().add(R.id.container_main, new TestFragment()).commit();
	}

	/**
	 * Checks Google Play services, installs the main handler, then waits for a Firebase token on a
	 * background thread while a progress dialog is shown, and calls login() once the token is
	 * non-empty. If Play services are unavailable, the library's error dialog appears and
	 * cancelling it finishes the activity; the token wait starts either way.
	 */
	void initialize() {
		if(!isDestroying) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
			int iError = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
			if (iError != ConnectionResult.SUCCESS) {
				googleAPI.showErrorDialogFragment(this, iError, 111, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
			}

			// Installed before the token wait, so restart and destroy messages are handled during
			// the wait too.
			initMainHandler();

			new AsyncTask<Void, Void, Void>() {
				CreateProgressDialog dialog;
				String token;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					dialog = CreateProgressDialog.show(MainActivity.this, null, null);
				}

				@Override
				protected Void doInBackground(Void... params) {
					// Wait until a Firebase token is available
					token = FirebaseInstanceId.getInstance().getToken();
					// After the first read, rereads every 4 seconds: a token that appears 9
					// seconds after the first read is picked up by the third reread, at about 12
					// seconds.
					while (token == null || token.equals("")) {

						try {
							Thread.sleep(4000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						token = FirebaseInstanceId.getInstance().getToken();
					}return null;
				}

				@Override
				protected void onPostExecute(Void aVoid) {
					super.onPostExecute(aVoid);
					// The activity may have been destroyed during the wait, in which case the
					// dialog is left alone and login is skipped.
					if(!isDestroying) {
						if(dialog != null) {
							dialog.dismiss();
							dialog = null;
						}
						login();
						WsLog.w("token length:" + token.length());
					}
				}
			}.execute();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		WsLog.i("MainActivity destroying");
		hideNotiBar();
		// Ends the whole process once the activity is destroyed, taking every thread and static
		// field with it. That is why the notification is cancelled just before.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Finishing leads to onDestroy and therefore to the process kill.
	 */
	public void destroy() {
		if(mainFragment != null) {
		}
		finish();
	}

	/**
	 * Unregisters the media button receiver and stops the fragment's threads. It then schedules
	 * this activity to start again about 100 ms later through AlarmManager and finishes. The alarm
	 * is held by the system, so it can launch the activity again even though onDestroy kills the
	 * process.
	 */
	public void restart() {
		this.unregisterReceiver();
		AudioManager aManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		aManager.unregisterMediaButtonEventReceiver(new ComponentName(this, MediaButtonIntentReceiver.class));

        if(mainFragment != null)
            mainFragment.stopThreads();

		Intent mStartActivity = new Intent(this, MainActivity.class);
		int mPendingIntentId = 123456;
		if(mPendingIntent == null)
			mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		// Cancelling first drops any alarm still pending for the same intent, so repeated calls
		// leave only one relaunch scheduled.
		mgr.cancel(mPendingIntent);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis()+100, mPendingIntent);

        finish();
	}

	/**
	 * Auto-login needs the stored AutoLogin value to parse as true, plus a saved user with a
	 * nonzero id, a phone number, a password and an ifkey. For example, "TRUE" parses as true,
	 * while null or "yes" shows the login dialog. Otherwise the current token is sent to the
	 * server first, then the stored credentials are used to log in.
	 */
	void login() {
		final String autoLogin = SharedPreferencesCache.getStringData("AutoLogin");
		final UserEntity user = SharedPreferencesCache.getCurrentUser();

		if(!Boolean.parseBoolean(autoLogin) || user.id == 0 || user.user_phone_number == null || user.user_pw == null || user.ifkey == null) {
			showLoginFragment();
		}
		else {
			String refreshedToken = FirebaseInstanceId.getInstance().getToken();

			UsersOperator.updateFmsToken(refreshedToken);
			UsersOperator.login(user, new HttpRequestAsync.OnCompleteListener() {
				@Override
				public void onSuccess(String result) {
					if(!isDestroying) {
						// A null or empty body, a body that is not JSON, a null parse result and
						// unknown codes all go to onError as 404, which only shows a toast.
						if (result == null || result.equals(""))
							onError(404, result);
						else {
							Gson gson = new Gson();
							ResponseMessageEntity res = ResponseMessageEntity.parse(result);

							if (res == null) {
								onError(404, result);
							} else {
								switch (res.code) {
									case ResponseCodes.CodeOk:
										// The returned user is given the locally stored password
										// before it is saved as the current user.
										UserEntity resultUser = gson.fromJson(res.msg, UserEntity.class);
										resultUser.user_pw = user.user_pw;
										// An id of 0 is reported through onError, which only shows
										// the network error toast.
										if (resultUser.id == 0)
											onError(202, result);
										else {
											SharedPreferencesCache.setCurrentUser(resultUser);
											startFragment();
										}
										break;
									// No matching user on the server falls back to manual login.
									case ResponseCodes.CodeSelectNone:
										showLoginFragment();
										break;
									// Code 405 shows a non-cancellable message whose only button
									// destroys the app.
									case 405:
										AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
										alert.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												BaseApplication.destroyApp();
											}
										});
										alert.setCancelable(false);
										alert.setMessage("앱을 실행할 수 없습니다.");
										alert.show();
										break;

									default:
										onError(404, result);
										break;
								}
							}
						}
					}
				}

				@Override
				public void onFail(String result) {
					Toast.makeText(BaseApplication.getApplication().getApplicationContext(), MainActivity.this.getString(R.string.network_failure), Toast.LENGTH_LONG).show();
				}
				@Override
				public void onError(int code, String result) {
					Toast.makeText(BaseApplication.getApplication().getApplicationContext(), MainActivity.this.getString(R.string.network_error), Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * On dismissal, the listener's getValueForBool reads LoginFragment.KeyResultOk, defaulting to
	 * false. Success sends the current token to the server and starts the main fragment; any other
	 * result shows a short toast and finishes the activity.
	 */
	private void showLoginFragment() {
		LoginFragment fragment = LoginFragment.newInstance();
		fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		fragment.setDismissListener(new DialogDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				if (getValueForBool(LoginFragment.KeyResultOk, false)) {
					UsersOperator.updateFmsToken(FirebaseInstanceId.getInstance().getToken());
					startFragment();
				} else {
					Toast.makeText(MainActivity.this, "종료합니다.", Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		});
		fragment.show(getFragmentManager(), "LoginFragment");
	}

	public void externalViewToOpenURL(String url) {
		// Hands the URL to any app that can view it.
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

    /**
     * Creates the handler only once but publishes it to BaseApplication on every call. The
     * callback returns true for the three BaseApplication codes it handles and false otherwise, so
     * other messages fall through to the Handler's own handleMessage.
     */
    private void initMainHandler() {
        if (mainHandler == null)
            mainHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    boolean ret = false;
                    WsLog.i("mainHandler called");
                    switch (message.what) {
                        case BaseApplication.MainHandler_Restart:
                            ret = true;
                            WsLog.i("MainHandler_Restart");
                            // The flag is set before restart() runs, so a second Restart message
                            // only shows a toast.
                            if(isRestarting) {
                                Toast.makeText(MainActivity.this, "재시작하는 중..", Toast.LENGTH_SHORT).show();
                                break;
                            }
                            if(isDestroying) {
                                Toast.makeText(MainActivity.this, "종료하는 중..", Toast.LENGTH_SHORT).show();
                                break;
                            }
                            isRestarting = true;
                            restart();
                            break;
                        case BaseApplication.MainHandler_Destroy: {
                            ret = true;
                            // A repeated destroy request shows a toast and still calls destroy()
                            // again.
                            if(isDestroying) {
                                Toast.makeText(MainActivity.this, "종료하는 중..", Toast.LENGTH_SHORT).show();
                            }
                            isDestroying = true;
                            destroy(); }
                            break;
                        case BaseApplication.MainHandler_Dialog_Restart: {
                            ret = true;
                            // Shows message.obj as the dialog text and lets the user choose
                            // between restarting and destroying.
                            AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                            alert.setMessage((String) message.obj);
                            alert.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    isRestarting = true;
                                    MainActivity.this.restart();
                                    dialog.dismiss();
                                }
                            });
                            alert.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    isDestroying = true;
                                    MainActivity.this.destroy();
                                    dialogInterface.dismiss();
                                }
                            });
                            // The builder's setOnDismissListener exists only from API 17.
                            // Dismissal also follows both button clicks, so on API 17+ restartApp
                            // runs after restart() or destroy() as well; isRestarting after confirm
                            // and isDestroying after cancel make its 400 only show a toast.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        BaseApplication.restartApp();
                                    }
                                });
                            }
                            alert.show();
                        }
                        break;
                        default:
                            break;
                    }
                    return ret;
                }
            });

        BaseApplication.setMainHandler(mainHandler);
	}

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = false;
        if(mainFragment != null)
            ret = mainFragment.dispatchKeyEvent(event);
        if(ret == false) {
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }
    @Override
    public void onBackPressed() {
        // Back sends the task to the background instead of finishing, so the activity is not
        // destroyed.
        moveTaskToBack(true);
    }

	/**
	 * Reads the app's published version from its Play Store page in the background, then on the UI
	 * thread compares it with this package's versionName. A newer published version shows a
	 * blocking update dialog.
	 */
	private class GetVersionCode extends AsyncTask<Void, String, String> {
		String applicationId = "com.welvizo.smartwalkietalkie";

		@Override
		protected String doInBackground(Void... voids) {

			String newVersion = null;
			try {
				// Any failure, including a page without the version element (first() then returns
				// null), is caught and leaves the result null, so no dialog appears.
				newVersion = Jsoup.connect("https://play.google.com/store/apps/details?id=" + applicationId + "&hl=it")
						.timeout(30000)
						.userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
						.referrer("http://www.google.com")
						.get()
						.select("div[itemprop=softwareVersion]")
						.first()
						.ownText();
				return newVersion;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return newVersion;
		}

		@Override
		protected void onPostExecute(String onlineVersion) {
			super.onPostExecute(onlineVersion);
			String currentVersion = null;

			PackageManager pm = MainActivity.this.getPackageManager();
			PackageInfo pInfo = null;
			try {
				pInfo = pm.getPackageInfo(MainActivity.this.getPackageName(), 0);

				currentVersion = pInfo.versionName;
				// Keeps only digits and dots, so "1.2.3-beta" becomes "1.2.3" before
				// WsStringUtil.value compares it.
				currentVersion = currentVersion.replaceAll("[^0-9.]", "");

				// A null online version skips the comparison; the dialog appears only when the
				// published value is strictly greater.
				if (onlineVersion != null && WsStringUtil.value(onlineVersion) > WsStringUtil.value(currentVersion)) {
					AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
					alert.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
							BaseApplication.destroyApp();
						}
					});
					alert.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// Tries the store app first and falls back to the web page when no
								// activity handles the market scheme.
								MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + applicationId)));
							} catch (ActivityNotFoundException anfe) {
								MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + applicationId)));
							}
							BaseApplication.destroyApp();
						}
					});
					// The dialog cannot be cancelled. Both buttons end in
					// BaseApplication.destroyApp().
					alert.setCancelable(false);
					alert.setMessage(R.string.txtNeededUpdate);
					alert.setTitle(R.string.txtUpdate);
					alert.show();
				}
				WsLog.w("Current version " + currentVersion + ", playstore version " + onlineVersion);
			} catch (PackageManager.NameNotFoundException e) {
				// Only logs when this package's own info cannot be found.
				WsLog.w("current version:" + WsStringUtil.value(currentVersion) + ", online version:" + WsStringUtil.value(onlineVersion));
				e.printStackTrace();
			}
		}
	}


    private void showNotiBar() {
        Notification.Builder builder = new Notification.Builder(this).setSmallIcon(R.drawable.icon_noti).setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.noti_text));
        // Ongoing, so the user cannot swipe it away; hideNotiBar cancels it by the same id, 4444.
        builder.setOngoing(true);
        Notification noti = builder.build();

        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        manager.notify(4444, noti);
    }

    private void hideNotiBar() {
        // Must use the same id as showNotiBar to remove that notification.
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(4444);
    }
}
