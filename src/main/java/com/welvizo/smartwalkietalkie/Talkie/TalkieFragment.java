/*
 * Runs the main push-to-talk screen. It joins a channel, asks the server for the floor when the
 * mic is pressed, records while that is permitted, and plays other members' audio when the server
 * announces them. Server messages come as JSON from the shared SocketMediaControl, are parsed into
 * OperatorEntity and are handed to onOperatorListenHandler, which drives the MicView through WAIT,
 * REQUEST, TALKING and HEARING. Timing is kept by Handler messages: a request timeout, a
 * once-per-second send countdown, a receive countdown fed by the speaker's remaining-time
 * messages, a mic debounce and a traffic readout. Phone, Bluetooth, headset, media-button and
 * network receivers are registered in onActivityCreated, and destroy unregisters them.
 */
package com.welvizo.smartwalkietalkie.Talkie;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.welvizo.smartwalkietalkie.Bluetooth.BluetoothManager;
import com.welvizo.smartwalkietalkie.Bluetooth.SppClient;
import com.welvizo.smartwalkietalkie.CallSms.CallSmsListFragment;
import com.welvizo.smartwalkietalkie.Channels.ChannelCreationFragment;
import com.welvizo.smartwalkietalkie.Channels.ChannelListFragment;
import com.welvizo.smartwalkietalkie.Channels.ChannelsEntity;
import com.welvizo.smartwalkietalkie.Channels.ChannelsOperator;
import com.welvizo.smartwalkietalkie.Channels.OnClickChannelChangeListener;
import com.welvizo.smartwalkietalkie.Common.AutoFitTextView;
import com.welvizo.smartwalkietalkie.Common.BaseApplication;
import com.welvizo.smartwalkietalkie.Common.BeepSoundOperator;
import com.welvizo.smartwalkietalkie.Common.GlobalVars;
import com.welvizo.smartwalkietalkie.Common.ImageLoaderInit;
import com.welvizo.smartwalkietalkie.Common.LocationSpeed;
import com.welvizo.smartwalkietalkie.Common.MediaButtonIntentReceiver;
import com.welvizo.smartwalkietalkie.Common.OnCompleteListener;
import com.welvizo.smartwalkietalkie.Common.SharedPreferencesCache;
import com.welvizo.smartwalkietalkie.Common.TTSClass;
import com.welvizo.smartwalkietalkie.Entities.PreferenceEntity;
import com.welvizo.smartwalkietalkie.General.CreateProgressDialog;
import com.welvizo.smartwalkietalkie.General.WsLog;
import com.welvizo.smartwalkietalkie.General.WsTraffic;
import com.welvizo.smartwalkietalkie.Http.HttpRequestAsync;
import com.welvizo.smartwalkietalkie.Http.ResponseCodes;
import com.welvizo.smartwalkietalkie.Http.ResponseMessageEntity;
import com.welvizo.smartwalkietalkie.Individual.IndividualClass;
import com.welvizo.smartwalkietalkie.Individual.IndividualFragment;
import com.welvizo.smartwalkietalkie.Individual.OnClickIndividualUserListener;
import com.welvizo.smartwalkietalkie.MainActivity;
import com.welvizo.smartwalkietalkie.R;
import com.welvizo.smartwalkietalkie.Receiver.EarphoneIntentReceiver;
import com.welvizo.smartwalkietalkie.Receiver.NetworkStateReceiver;
import com.welvizo.smartwalkietalkie.Receiver.WtCallReceiver;
import com.welvizo.smartwalkietalkie.SocketControl.OnOpeaterListener;
import com.welvizo.smartwalkietalkie.SocketControl.OperaterCode;
import com.welvizo.smartwalkietalkie.SocketControl.OperatorEntity;
import com.welvizo.smartwalkietalkie.SocketControl.SocketMediaControl;
import com.welvizo.smartwalkietalkie.Units.MicView;
import com.welvizo.smartwalkietalkie.Users.UserEntity;
import com.welvizo.smartwalkietalkie.Users.UsersInChannelFragment;

import java.io.IOException;
import java.io.StringReader;
import java.net.Socket;

/**
 * Acts as its own click and touch listener. onClick switches on the ids of the buttons wired in
 * onCreateView, and onTouch reacts only to the mic layout.
 */
public class TalkieFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Built in onActivityCreated rather than taken from the layout, and nearly every method here
     * reads its state, so they assume that step has run. A press moves it from WAIT to REQUEST, a
     * server grant moves it to TALKING, another member's audio puts it in HEARING, and the end of
     * either returns it to WAIT.
     */
    MicView micView;
    SeekBar volumeSeekBar;
    /**
     * Built lazily by startSubscribeTimeoutHandler and kept between subscriptions.
     * stopSubscribeTimeoutHandler only empties its queue, so the handler's remain and op fields
     * carry over until new messages overwrite them.
     */
    Handler subscribeCountdownHandler;
    /**
     * Created by registerEarphoneReceiver. requestPublish and requestEmergency call isConnected on
     * it from a worker thread, so it must exist before a publish request is made.
     */
    EarphoneIntentReceiver earphoneIntentReceiver;
    ImageView animMemberView;
    /**
     * Seconds counted in the current send. The publish countdown reads it as elapsed time and adds
     * one per tick; stopPublishing and onEmergencyReceived reset it to zero.
     */
    public int talkTimes = 0;
    /**
     * Runs when message 0 fires, NetworkTimeoutOnRequest ms after a publish or emergency request.
     * Each server reply that settles the request removes that message first, so this body runs
     * only when the server stayed silent.
     */
    Handler publishRequestTimeoutHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Any state other than REQUEST means the request was already settled, so nothing is
            // sent. Otherwise the floor is released on a worker thread, because sendOp can throw
            // IOException from socket I/O, and the mic goes back to WAIT.
            if (micView.getState() == MicView.StateEnum.REQUEST) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (emergencyCall) {
                                SocketMediaControl.socketInstence().sendOp(SocketMediaControl.buildOpStr(OperaterCode.OpEmergencyFinished, false));
                            } else
                                SocketMediaControl.socketInstence().sendOp(SocketMediaControl.buildOpStr(OperaterCode.OpPublishFinished, false));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                Toast.makeText(getActivity(), "네트워크가 원활하지 않습니다", Toast.LENGTH_SHORT).show();
                micView.setState(MicView.StateEnum.WAIT, true);
            }
            return false;
        }
    });
    Handler publishCountdownHandler;
    int minTalkTimeSec = 2;
    /**
     * Seconds left at or below which the mic view shows the number and, with tts on, speaks it.
     * With 5, the last five seconds show and speak 5, 4, 3, 2, 1.
     */
    int countdownTime = 5;
    /**
     * After hearing ends, stopSubscribe unlocks the mic this many ms later.
     */
    int minMillsFinishedPlayDelay = 500;
    /**
     * Debounce: after an accepted press or after stopPublishing, the mic ignores input for this
     * many ms.
     */
    int minMillsFinishedRecordDelay = 700;
    /**
     * Mic lock after talking starts. startPublishing unlocks after this delay, and the publish
     * countdown also unlocks once talkTimes * 1000 exceeds it, which with 2000 is the third tick.
     */
    int minMillsStartRecordDelay = 2000;
    /**
     * How long, in ms, a publish or emergency request may go unanswered before
     * publishRequestTimeoutHandler gives up on it.
     */
    int NetworkTimeoutOnRequest = 5000;
    /**
     * Gate for mic input: onMicTouch ignores presses and releases while this is false. It is set
     * false on each accepted press and when sending or hearing starts or stops, and set true again
     * by message 0 on micDelayHandler or by the publish countdown.
     */
    boolean enableMic = true;
    Handler trafficHandler;
    BroadcastReceiver receiverFcm;
    boolean flagMicKeyReceiverRegistered;

    /**
     * Set true two seconds after attach, at the moment the progress dialog closes.
     */
    boolean ready = false;

    /**
     * emergencyCall is true while this client sends an emergency; startEmergencyCall sets it and a
     * stop or rejection clears it. emergencyReceived is true while another member's emergency is
     * heard; stopSubscribe or the finish message clears it.
     */
    boolean emergencyCall = false, emergencyReceived = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Shows a progress dialog, then closes it 2000 ms later from a Handler callback that also
        // sets ready.
        final Dialog dialog = CreateProgressDialog.show(activity, null, null);

        new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                ready = true;
                dialog.dismiss();
                return false;
            }
        }).sendEmptyMessageDelayed(0, 2000L);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Image loading must be set up before onEmergencyReceived or startSubscribe load a
        // talker's picture.
        ImageLoaderInit.initIfNeeded(getActivity());

	    // Registered before any view exists. The listener and its inner Handler are built here,
	    // during onCreate.
	    onOperatorListener();
        TTSClass.ttsInstecne().initialize();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_talkie, container, false);

        view.findViewById(R.id.tkChannelsBt).setOnClickListener(this);
        view.findViewById(R.id.tkCallSmsBt).setOnClickListener(this);
        view.findViewById(R.id.tkShutdownBt).setOnClickListener(this);
        view.findViewById(R.id.tkBlogLinkBt).setOnClickListener(this);
        view.findViewById(R.id.tkCreateChannelBt).setOnClickListener(this);
        view.findViewById(R.id.tkUsersCounterBt).setOnClickListener(this);
        view.findViewById(R.id.tkEmergencyBt).setOnClickListener(this);
        view.findViewById(R.id.tkPreferenceBt).setOnClickListener(this);
        view.findViewById(R.id.tkTimeRemainsBt).setOnClickListener(this);
        view.findViewById(R.id.tkIndividualChannelBt).setOnClickListener(this);
        //내이름표시
        UserEntity user = SharedPreferencesCache.getCurrentUser();
        ((TextView) view.findViewById(R.id.tkMyNameTv)).setText(user.user_nickname);

        //채널 타이틀 표시
        if (GlobalVars.ChannelId != null && !GlobalVars.ChannelId.isEmpty()) {
            // The title is filled only when a channel id is already set and its title is
            // non-empty. Otherwise the layout's own text stays until joinChannel succeeds.
            if (!GlobalVars.ChannelTitle.equals(""))
                ((TextView) view.findViewById(R.id.tkChannelNameTv)).setText(GlobalVars.ChannelTitle);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        WsLog.i("onActivityCreated");
        View view = getView();

        LinearLayout layoutMic = (LinearLayout) view.findViewById(R.id.tkLayoutMic);

        // The MicView is built in code and added to the layout. Touches are taken on the
        // surrounding layout, whose id onTouch checks, not on the MicView itself.
        micView = new MicView(getActivity());
        layoutMic.addView(micView);
        micView.invalidate();
        layoutMic.setOnTouchListener(this);
        layoutMic.requestFocus();
        animMemberView = (ImageView) view.findViewById(R.id.tkAnimMemberView);

        // Both call getView(), so they run here, after the view exists, and not in onCreate.
        setupTrafficCalc();
        setupVolumeControl();

        //마지막 채널로 입장합니다.

        ChannelsEntity channel = SharedPreferencesCache.getLastChannel();

        // Rejoins the last saved channel on start. With none saved, ChannelId stays empty, and a
        // mic press then opens the channel list instead of requesting.
        if (channel != null) {
            joinChannel(channel);
        }

        // Receivers are registered after micView exists, because the phone-call handler and the
        // Bluetooth path read its state.
        registerReceivers();

        //속도미터기 시작
        startLocationSpeed();

        SppClient.sppInstance().startSppSocket(null);

    }

    @Override
    public void onClick(View v) {
        // Each button maps to one helper. The channel button is the only one that first ends an
        // ongoing send.
        switch (v.getId()) {
            case R.id.tkBlogLinkBt:
                ((MainActivity) getActivity()).externalViewToOpenURL(getResources().getString(R.string.url_TBus));
                break;
            case R.id.tkShutdownBt:
                BaseApplication.destroyApp();
                break;
            case R.id.tkCreateChannelBt:
                onClickChannelCreate();
                break;
            case R.id.tkPreferenceBt:
                openPreferenceFragment();
                break;
            case R.id.tkIndividualChannelBt:
                requestIndividualUserList();
                break;
            case R.id.tkCallSmsBt: {
                openCallSmsFragment();
                break;
            }
            case R.id.tkChannelsBt://메인 메인번호 누르면 채널 목록 나오도록
                //말하는 중이면 송신을 멈춘다..
                if (micView.getState() == MicView.StateEnum.TALKING) {
                    if (emergencyCall)
                        stopEmergencyCall();
                    else
                        stopPublishing();
                }
                openChannelList();
                break;
            case R.id.tkEmergencyBt:
                onClickEmergency();
                break;
            case R.id.tkUsersCounterBt:
                requestUserList();
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        // Only ACTION_DOWN and ACTION_UP on the mic layout are handled. Returning true for the
        // down event keeps the gesture's later events, including the up, coming to this listener;
        // other views and actions return false.
        int action = motionEvent.getAction();
        switch (v.getId()) {
            case R.id.tkLayoutMic:
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        onMicTouch(action);
                        return true;
                }
                break;
        }
        return false;
    }

    void onOperatorListener() {
        SocketMediaControl.socketInstence().setListener(new OnOpeaterListener() {
            // One Gson instance parses every message this listener receives.
            Gson gson = new GsonBuilder().create();
            final int whatServerCheckMsg = 1;
            final int whatRestartApp = 404;
            // Created here while onOperatorListener runs in onCreate. Channel-closed and
            // socket-error callbacks post to it, so the teardown and dialog below run on that
            // handler's thread.
            Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    boolean handled = true;
                    switch (message.what) {
                        case whatServerCheckMsg:
                            // The order runs as follows: keep-alive stops first, then any local
                            // send or playback is ended, and only then are all sockets closed
                            // before the user is asked to restart.
                            SocketMediaControl.socketInstence().stopKeepConnection();
                            if (micView.getState() == MicView.StateEnum.TALKING) {
                                if (emergencyCall)
                                    stopEmergencyCall();
                                else
                                    stopPublishing();
                            }

                            if (SocketMediaControl.socketInstence().isPlaying()) {
                                stopSubscribe();
                            }

                            SocketMediaControl.socketInstence().stopSockets();
                            AlertDialog.Builder alert;
                            alert = new AlertDialog.Builder(getActivity());
                            // Confirm restarts the app. Cancelling the dialog with back or an
                            // outside touch fires the cancel listener, which ends the app instead.
                            alert.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    BaseApplication.restartApp();
                                }
                            });
                            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    BaseApplication.destroyApp();
                                }
                            });
                            alert.setMessage(getString(R.string.restart_cause_network));
                            alert.show();
                            break;
                        case whatRestartApp:
                            BaseApplication.restartApp();
                            break;
                        default:
                            handled = false;
                    }
                    return handled;
                }
            });

            @Override
            public void onOperaterCame(String msg) {
                WsLog.d("onOperaterCame:" + msg.trim());

                final OperatorEntity op;
                try {
                    //JsonReader는 오류가 발생한 json을 교정하는 과정을 거치기때문에 fromJson(msg,...)Gson에 바로 넣어 파싱하는 것보다 안전한다....
                    JsonReader reader = new JsonReader(new StringReader(msg));
                    // Lenient mode accepts JSON that strict parsing rejects. Any parse exception
                    // is logged and the message is dropped.
                    reader.setLenient(true);
                    op = gson.fromJson(reader, OperatorEntity.class);
                    // A message that parses to null is dropped without reaching the handler.
                    if (op == null) return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                // Hands the entity to onOperatorListenHandler as obj, with what set to its code.
                Message message = new Message();
                message.what = op.code;
                message.obj = op;
                onOperatorListenHandler.sendMessage(message);
            }

            @Override
            public void onChannelClosed() {
                // Channel closure and socket errors share one path: tear everything down and ask
                // to restart.
                handler.sendEmptyMessage(whatServerCheckMsg);
            }

            @Override
            public void onSocketError(Socket socket) {
                handler.sendEmptyMessage(whatServerCheckMsg);
            }
        });
    }
    /**
     * Main dispatcher for server operations. Each case that answers a pending publish or emergency
     * request first removes message 0 from publishRequestTimeoutHandler. Without that, the request
     * timeout could later undo the state the reply just set.
     */
    Handler onOperatorListenHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            OperatorEntity op = (OperatorEntity) msg.obj;
            switch (op.code) {
                case OperaterCode.OpPublishPermitted: {
                    if (publishRequestTimeoutHandler != null) {
                        publishRequestTimeoutHandler.removeMessages(0);
                    }
                    startPublishing();
                    break;
                }
                case OperaterCode.OpEmergencyPermitted: {
                    if (publishRequestTimeoutHandler != null) {
                        publishRequestTimeoutHandler.removeMessages(0);
                    }
                    startEmergencyCall();
                    break;
                }
                case OperaterCode.OpEmergencyRejected:
                case OperaterCode.OpPublishRejected: {
                    if (publishRequestTimeoutHandler != null) {
                        publishRequestTimeoutHandler.removeMessages(0);
                    }
                    if (OperaterCode.OpEmergencyRejected == op.code)
                        onEmergencyRejected();
                    else
                        onPublishRejected();
                    break;
                }
                case OperaterCode.OpPublishTimeRemain: {
                    if (publishRequestTimeoutHandler != null) {
                        publishRequestTimeoutHandler.removeMessages(0);
                    }
                    onPublishTimeRemain(op);
                    break;
                }
                case OperaterCode.OpEmergencyCall: {
                    if (publishRequestTimeoutHandler != null) {
                        publishRequestTimeoutHandler.removeMessages(0);
                    }
                    onEmergencyReceived(op);
                    break;
                }
                case OperaterCode.OpEmergencyFinished: {
                    if (publishRequestTimeoutHandler != null) {
                        publishRequestTimeoutHandler.removeMessages(0);
                    }
                    onEmergencyReceiveFinished(op);
                    break;
                }
                // No removal here, because startSubscribe removes the request timeout itself.
                case OperaterCode.OpPublicationUnderway:
                    startSubscribe(op);
                    break;
                case OperaterCode.OpPublishFinished: {
                    if (publishRequestTimeoutHandler != null) {
                        publishRequestTimeoutHandler.removeMessages(0);
                    }
                    stopSubscribe();
                    break;
                }
                case OperaterCode.OpPublishStarted: {
                    if (publishRequestTimeoutHandler != null) {
                        publishRequestTimeoutHandler.removeMessages(0);
                    }
                    startSubscribe(op);
                    break;
                }
                case OperaterCode.OpPublishInterrupted:
                    onPublishInterruptReceived();
                    break;
                // op.chUs is appended to the label text unchanged.
                case OperaterCode.OpUserNumbersInChannel:
                    ((Button) getView().findViewById(R.id.tkUsersCounterBt)).setText(getString(R.string.UserCountInChannel) + op.chUs);
                    break;
                case OperaterCode.OpUsersInfoInChannel:
                    onUsersInfoReceived(op);
                    break;
                case OperaterCode.OpUserEnterChannel:
                case OperaterCode.OpUserLeaveChannel:
                    animationMember(op);
                    break;
                case OperaterCode.OpIndividualRequest:
                    onIndividualRequest(op);
                    break;

                case OperaterCode.OpIndividualUserList:
                    onIndividualUserListReceived(op);
                    break;

            }
        }
    };

    /**
     * Handles a remaining-time message from whoever holds the floor, ignoring it unless op.cid
     * equals the current ChannelId. A local send in progress is stopped, playback starts unless
     * already HEARING, and the time is forwarded as arg1 to the receive countdown.
     */
    private void onPublishTimeRemain(OperatorEntity op) {
        WsLog.d("isRecord:" + SocketMediaControl.socketInstence().isRecording() + "/isPlay:" + SocketMediaControl.socketInstence().isPlaying());
        if (GlobalVars.ChannelId.equals(op.cid)) {//현재 채널이일치하면...타임 데이터를 받고있자...
            if (micView.getState() == MicView.StateEnum.TALKING) {
                if (emergencyCall)
                    stopEmergencyCall();
                else
                    stopPublishing();
            }
            if (micView.getState() != MicView.StateEnum.HEARING) {
                startSubscribe(op);
            }

            if (subscribeCountdownHandler != null) {
                Message message = new Message();
                message.what = OperaterCode.OpPublishTimeRemain;
                message.arg1 = op.time;
                subscribeCountdownHandler.sendMessage(message);
            }
        }
    }

    /**
     * Acts only while still in REQUEST. A rejection arriving after the timeout has already
     * returned the view to WAIT changes nothing.
     */
    private void onPublishRejected() {
        if (micView.getState() == MicView.StateEnum.REQUEST) {
            micView.setState(MicView.StateEnum.WAIT, true);
            Toast.makeText(getActivity(), "이미 키 잡은 사람이 있습니다.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears the emergency flag, then reverts the view exactly as for a rejected normal publish.
     */
    private void onEmergencyRejected() {
        emergencyCall = false;
        onPublishRejected();
    }

    /**
     * The current speaker dropped mid-send. The notice is spoken, when tts is on, before playback
     * stops.
     */
    private void onPublishInterruptReceived() {
        if (SharedPreferencesCache.getPreference().tts)
            TTSClass.ttsInstecne().speech(getString(R.string.publisher_offhook));
        stopSubscribe();
    }

    /**
     * Another member's emergency takes over. If this client is sending, recording pauses and its
     * countdown stops without a finish message, then playback starts so the emergency is heard. If
     * not, the normal subscribe path runs. Either way the talker is announced by tts about one
     * second later.
     */
    private void onEmergencyReceived(OperatorEntity op) {
        emergencyReceived = true;

        if (micView.getState() == MicView.StateEnum.TALKING) {
            // Reset so that a later send counts from zero.
            talkTimes = 0;
            //내가 말하고 있으면 송신을 멈춘다..
            SocketMediaControl.socketInstence().pauseRecord();
            stopPublishTimeoutHandler();

            //강제로 킹을 뺏어버리자..
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                        SocketMediaControl.socketInstence().startPlay();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

            if (SharedPreferencesCache.getPreference().beepOnFinishTalk) {
                BeepSoundOperator.getInstance().SoundPoolKeyOnPlay();
            }
            //방송을 듣는중이다..
            micView.setState(MicView.StateEnum.HEARING, true);

            // Unlike startSubscribe, this path only turns the earphone and Bluetooth indicators on
            // and does not hide them.
            if (op.user != null) {
                if (op.user.user_picture != null && !op.user.user_picture.equals("")) {
                    ImageLoader.getInstance().loadImage(GlobalVars.GetUserPictureFullPath(op.user.user_picture), new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View v, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, v, loadedImage);
                            micView.setTalkerPicture(new BitmapDrawable(getResources(), loadedImage));
                        }
                    });
                }
                //유저이름표시..
                ((TextView) getView().findViewById(R.id.tkTalkerTxt)).setText(op.user.user_nickname);
                //속도표시
                if (op.spd != null)
                    ((TextView) getView().findViewById(R.id.tkTalkerSpeedTxt)).setText(op.spd + "\nkm/h");
                if (op.ear != null && op.ear)
                    getView().findViewById(R.id.tkTalkerEarphoneTxt).setVisibility(View.VISIBLE);
                if (op.blu != null && op.blu)
                    getView().findViewById(R.id.tkTalkerBluetoothImg).setVisibility(View.VISIBLE);
            }
            //timeout체크하는 쓰레드 실행
            startSubscribeTimeoutHandler(op);
        } else {
            // When not sending, emergencyReceived is set before startSubscribe, so the receive
            // countdown it feeds blinks the emergency marker from its first message.
            emergencyReceived = true;

            startSubscribe(op);

            emergencyReceived = true;
        }

        //send tts...
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The one-second wait runs on its own thread rather than the caller's. Nothing
                    // is spoken when op.user is null or tts is off.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                //send tts...
                if (SharedPreferencesCache.getPreference().tts && op.user != null) {
                    TTSClass.ttsInstecne().speech(op.user.user_nickname + " " + getString(R.string.emergency));
                }
            }
        }).start();
    }

    /**
     * Clears the flag before stopSubscribe so the countdown stops treating the audio as an
     * emergency.
     */
    private void onEmergencyReceiveFinished(OperatorEntity op) {
        emergencyReceived = false;

        stopSubscribe();
    }

    /**
     * Single entry for touch, hardware keys and broadcasts. A press (ACTION_DOWN, or -1 from a
     * broadcast) toggles: from WAIT it requests the floor, from TALKING it stops. A release
     * (ACTION_UP) only stops a send in TALKING, so the touch mic works as hold-to-talk. Both are
     * ignored while enableMic is false.
     */
    public void onMicTouch(int action) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case -1: { // -1: 미디어 버튼 브로드캐스트에서 들어온 입력
                // Each accepted press locks the mic for minMillsFinishedRecordDelay ms, so with
                // 700 two presses 300 ms apart count as one.
                if (enableMic) {
                    enableMic = false;
                    micDelayHandler.sendEmptyMessageDelayed(0, minMillsFinishedRecordDelay);

                    WsLog.d("OnMic Start !");
                    // With no channel joined, the press opens the channel list; the lock set above
                    // still expires normally.
                    if (GlobalVars.ChannelId.isEmpty()) {
                        openChannelList();
                        break;
                    }

                    // REQUEST and HEARING have no case, so pressing while waiting for the server
                    // or while another member speaks does nothing.
                    switch (micView.getState()) {
                        case TALKING:
                            if (emergencyCall)
                                stopEmergencyCall();
                            else
                                stopPublishing();
                            break;
                        case WAIT: {
                            // During a phone call no request is made and the mic stays in WAIT.
                            if (!WtCallReceiver.isOnCall()) {
                                // The Bluetooth link is checked before the request goes out, and
                                // requestPublish sets REQUEST again itself.
                                this.micView.setState(MicView.StateEnum.REQUEST, false);
                                BluetoothManager.btInstance().checkBluetoothConnectionWithThread(getActivity());
                                if (emergencyCall)
                                    requestEmergency();
                                else
                                    requestPublish();
                            }
                            break;
                        }
                    }
                }

                break;
            }
            // A release within minMillsStartRecordDelay of the start of talking finds enableMic
            // false and is ignored. The send then goes on until the next press, the countdown
            // limit or a server event.
            case MotionEvent.ACTION_UP: {
                if (enableMic) {
                    switch (this.micView.getState()) {
                        case TALKING: {
                            enableMic=false;
                            micDelayHandler.sendEmptyMessageDelayed(0, minMillsFinishedRecordDelay);

                            if (emergencyCall)
                                stopEmergencyCall();
                            else
                                stopPublishing();
                            break;
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Message 0 unlocks the mic and message 1 locks it. Callers use removeMessages(0) to cancel a
     * pending unlock before timing a new one.
     */
    Handler micDelayHandler = new Handler() {
        CreateProgressDialog dialog;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    enableMic = true;
                    break;
                case 1:
                    enableMic = false;
                    break;
            }
        }
    };

    /**
     * Asks the server for the floor on the current channel. The request is built and sent on a
     * worker thread, while the 5-second timeout is armed on the calling thread. The reply arrives
     * through onOperatorListenHandler as a grant, a rejection or a remaining-time message.
     */
    public void requestPublish() {

        //현재 채널로 방송요청을 하자

        if (GlobalVars.ChannelId.isEmpty()) {
            //요청했는데 채널아이디가 비어있다.... 채널리스트를 보여주며 채널선택을 하도록 한다..
            openChannelList();
        } else {
            // During a phone call nothing is sent and the view keeps its state.
            if (WtCallReceiver.isOnCall()) {
                WsLog.w("통화중 start publish");
            } else {
                //방송을 요청한다...
                micView.setState(MicView.StateEnum.REQUEST, false);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        OperatorEntity op = new OperatorEntity();
                        op.code = OperaterCode.OpPublishRequest;

                        // op.spd, op.blu and op.ear are filled only when showMySpeed is on. op.blu
                        // and op.ear are assigned only when true, so otherwise they stay null.
                        if (SharedPreferencesCache.getPreference().showMySpeed) {
                            op.spd = "" + LocationSpeed.getInstance().getSpeed();
                            if (BluetoothManager.btInstance().isBluetoothScoConnected()) {
                                op.blu = BluetoothManager.btInstance().isBluetoothScoConnected();
                            }
                            if (earphoneIntentReceiver.isConnected()) {
                                op.ear = earphoneIntentReceiver.isConnected();
                            }
                        }
                        // The address goes out only when showAddress is on.
                        if (SharedPreferencesCache.getPreference().showAddress) {
                            op.address = LocationSpeed.getInstance().getAddress();
                        }

                        try {
                            SocketMediaControl.socketInstence().sendOp(SocketMediaControl.buildOpStr(op, true));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                // Armed right after the worker thread starts. The timeout handler acts only if the
                // view is still in REQUEST when it fires.
                publishRequestTimeoutHandler.sendEmptyMessageDelayed(0, NetworkTimeoutOnRequest);
            }
        }
    }

    /**
     * Same flow as requestPublish, but sends OpEmergencyCall and first stops any local playback,
     * so an emergency can be requested while hearing. emergencyCall itself is set only once the
     * server grants the request.
     */
    public void requestEmergency() {
        if (GlobalVars.ChannelId.isEmpty()) {
            //요청했는데 채널아이디가 비어있다.... 채널리스트를 보여주며 채널선택을 하도록 한다..
            openChannelList();
        } else {
            if (WtCallReceiver.isOnCall()) {
                WsLog.w("통화중 start publish");
            } else {

                //듣고있는중이라면 수신을 멈춘다..
                if (this.micView.getState() == MicView.StateEnum.HEARING) {
                    SocketMediaControl.socketInstence().pausePlayer();
                    stopSubscribeTimeoutHandler();
                    resetCallerInfoView();
                    this.micView.setTalkerPicture(null);
                    this.micView.setCountDown(false, "");
                }
                //방송을 요청한다...
                micView.setState(MicView.StateEnum.REQUEST, true);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        OperatorEntity op = new OperatorEntity();
                        op.code = OperaterCode.OpEmergencyCall;

                        if (SharedPreferencesCache.getPreference().showMySpeed) {
                            op.spd = "" + LocationSpeed.getInstance().getSpeed();
                            if (BluetoothManager.btInstance().isBluetoothScoConnected()) {
                                op.blu = BluetoothManager.btInstance().isBluetoothScoConnected();
                            }
                            if (earphoneIntentReceiver.isConnected()) {
                                op.ear = earphoneIntentReceiver.isConnected();
                            }
                        }
                        if (SharedPreferencesCache.getPreference().showAddress) {
                            op.address = LocationSpeed.getInstance().getAddress();
                        }

                        try {
                            SocketMediaControl.socketInstence().sendOp(SocketMediaControl.buildOpStr(op));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                publishRequestTimeoutHandler.sendEmptyMessageDelayed(0, NetworkTimeoutOnRequest);
            }
        }
    }

    /**
     * Runs when the server grants the floor. The mic is locked, any pending unlock is removed and
     * playback pauses. If a phone call started meanwhile, the grant is handed back with
     * OpPublishInterrupted. Otherwise the view becomes TALKING and recording starts on a worker
     * thread.
     */
    void startPublishing() {
        enableMic = false;
        publishRequestTimeoutHandler.removeMessages(0);
        micDelayHandler.removeMessages(0);

        SocketMediaControl.socketInstence().pausePlayer();
        if (WtCallReceiver.isOnCall()) {
            WsLog.w("통화중 start publish");
            if (micView.getState() == MicView.StateEnum.REQUEST || micView.getState() == MicView.StateEnum.TALKING) {
                micView.setState(MicView.StateEnum.WAIT, true);
                SocketMediaControl.socketInstence().sendOpInThread(SocketMediaControl.buildOpStr(OperaterCode.OpPublishInterrupted, false));
            }
        } else {
            micView.setState(MicView.StateEnum.TALKING, true);
            // Message 1 locks the mic now and message 0 unlocks it after minMillsStartRecordDelay,
            // so a release in the first 2000 ms does not end the send.
            micDelayHandler.sendEmptyMessage(1);
            micDelayHandler.sendEmptyMessageDelayed(0, minMillsStartRecordDelay);
            //방송을 시작한다..
            new Thread() {
                @Override
                public void run() {
                    if (SharedPreferencesCache.getPreference().beepOnFinishTalk) {
                        BeepSoundOperator.getInstance().SoundPoolKeyOnPlay();
                    }
                    try {
                        if (emergencyCall) {
                            // For an emergency with tts on, the announcement is spoken about one
                            // second in, before recording starts. A normal send starts recording
                            // right after the beep.
                            if (SharedPreferencesCache.getPreference().tts) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // A per-channel nickname is used when set; an empty one falls back
                                // to the account nickname.
                                String nickname = SharedPreferencesCache.getChannelNickname(GlobalVars.ChannelId);
                                if (nickname.isEmpty()) {
                                    nickname = SharedPreferencesCache.getCurrentUser().user_nickname;
                                }
                                TTSClass.ttsInstecne().speech(nickname + " " + getString(R.string.emergency));
                            }
                        }
                        SocketMediaControl.socketInstence().startRecord();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
            // The countdown's first tick comes one second after this call.
            startPublishTimeoutHandler();

        }
    }

    /**
     * Ends this client's send. The mic is locked, and the request timeout and talkTimes are
     * cleared. The pause and release go to a worker thread, while this thread resets the talker
     * line and countdown, returns the view to WAIT and unlocks the mic after
     * minMillsFinishedRecordDelay.
     */
    void stopPublishing() {
        micDelayHandler.removeMessages(0);
            enableMic = false;
        publishRequestTimeoutHandler.removeMessages(0);
        talkTimes = 0;

        // Pausing the recorder and sending the release are socket work, so they run off the main
        // thread. The view updates below do not wait for them, so the release code is taken here.
        final int releaseCode = emergencyCall ? OperaterCode.OpEmergencyFinished : OperaterCode.OpPublishFinished;
        new Thread(new Runnable() {
            @Override
            public void run() {
                //내가 말하고 있으면 송신을 멈춘다..
                SocketMediaControl.socketInstence().pauseRecord();
                //stop record.. send packet...
                try {
                    SocketMediaControl.socketInstence().sendOp(SocketMediaControl.buildOpStr(releaseCode, false));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                PreferenceEntity pref = SharedPreferencesCache.getPreference();
                if (pref.beepOnFinishTalk) {
                    BeepSoundOperator.getInstance().SoundPoolKeyOffPlay();
                }
            }
        }).start();

        //내 이름이 있던 곳에 지역 주소 보여주기...
        String address = "";
        // The talker line shows this device's address again, or empty text when showAddress is
        // off.
        if (SharedPreferencesCache.getPreference().showAddress) {
            address = LocationSpeed.getInstance().getAddress();
        }
        ((TextView) getView().findViewById(R.id.tkTalkerTxt)).setText(address);
        stopPublishTimeoutHandler();

        micView.setCountDown(false, "");
        this.micView.setState(MicView.StateEnum.WAIT, true);

        //녹음이 끝난 뒤 잠시 기다렸다가 마이크를 다시 켠다..
        micDelayHandler.sendEmptyMessageDelayed(0, minMillsFinishedRecordDelay);

        // Cleared last. The worker thread already holds its release code, so resetting the flag
        // here does not change what it sends.
        emergencyCall = false;
    }

    /**
     * Starts hearing another member. A pending request timeout is dropped and a local send is
     * stopped. The view enters HEARING even during a phone call, but then the player is paused
     * instead of started. The receive countdown gets op as talker info, and the talker's picture,
     * name, speed and indicators are shown.
     */
    void startSubscribe(OperatorEntity op) {
        publishRequestTimeoutHandler.removeMessages(0);
        //내가 말하고 있으면 송신을 멈춘다..
        if (micView.getState() == MicView.StateEnum.TALKING) {
            if (emergencyCall)
                stopEmergencyCall();
            else
                stopPublishing();
        }

        //방송이 시작되었음을 알린다..
        micView.setState(MicView.StateEnum.HEARING, true);

        if (WtCallReceiver.isOnCall()) {
            WsLog.w("OnCall");
            if (SocketMediaControl.socketInstence().isPlaying()) {
                SocketMediaControl.socketInstence().pausePlayer();
            }
        } else {
            BluetoothManager.btInstance().checkBluetoothConnectionWithThread(getActivity());
            new Thread(new Runnable() {
                @Override
                public void run() {

                    if (SharedPreferencesCache.getPreference().beepOnFinishTalk) {
                        BeepSoundOperator.getInstance().SoundPoolKeyOnPlay();
                    }
                    try {
                        // On the worker thread, after the start beep, the player's input stream is
                        // cleared before play begins.
                        SocketMediaControl.socketInstence().clearPlayerInputStream();
                        SocketMediaControl.socketInstence().startPlay();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        //남은 시간 카운트다운 핸들러 실행...
        startSubscribeTimeoutHandler(op);

        if (op.user != null) {
            if (op.user.user_picture != null && !op.user.user_picture.equals("")) {
                ImageLoader.getInstance().loadImage(GlobalVars.GetUserPictureFullPath(op.user.user_picture), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View v, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, v, loadedImage);
                        micView.setTalkerPicture(new BitmapDrawable(getResources(), loadedImage));
                    }
                });
            }

            //유저이름표시..
            ((TextView) getView().findViewById(R.id.tkTalkerTxt)).setText(op.user.user_nickname);
            //속도표시
            if (op.spd != null) {
                ((TextView) getView().findViewById(R.id.tkTalkerSpeedTxt)).setText(op.spd + "\nKm/h");
            }
            // Both indicators are set either way here, so flags from a previous talker do not stay
            // visible.
            if (op.ear != null && op.ear)
                getView().findViewById(R.id.tkTalkerEarphoneTxt).setVisibility(View.VISIBLE);
            else
                getView().findViewById(R.id.tkTalkerEarphoneTxt).setVisibility(View.INVISIBLE);
            if (op.blu != null && op.blu)
                getView().findViewById(R.id.tkTalkerBluetoothImg).setVisibility(View.VISIBLE);
            else
                getView().findViewById(R.id.tkTalkerBluetoothImg).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Ends hearing. The mic is locked, the talker display reset, the view set to WAIT, the receive
     * countdown emptied and the player paused on the calling thread. The end beep plays on a
     * worker thread, and the mic unlocks minMillsFinishedPlayDelay ms later.
     */
    void stopSubscribe() {
        micDelayHandler.removeMessages(0);
            enableMic = false;
        this.resetCallerInfoView();
        micView.setTalkerPicture(null);
        micView.setCountDown(false, "");
        this.micView.setState(MicView.StateEnum.WAIT, true);

        stopSubscribeTimeoutHandler();
        SocketMediaControl.socketInstence().pausePlayer();

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (SharedPreferencesCache.getPreference().beepOnFinishTalk) {
                    BeepSoundOperator.getInstance().SoundPoolKeyOffPlay();
                }
            }
        }).start();

        emergencyReceived = false;
        micDelayHandler.sendEmptyMessageDelayed(0, minMillsFinishedPlayDelay);
    }

    /**
     * Creates the receive countdown once, then sends it the talker entity as an OpTalkerInfo
     * message. It does not tick on its own: it redraws only when messages arrive, normally one
     * OpPublishTimeRemain per second from onPublishTimeRemain.
     */
    void startSubscribeTimeoutHandler(final OperatorEntity op) {
        if (subscribeCountdownHandler == null)
            subscribeCountdownHandler = new Handler(new Handler.Callback() {
                // Starts at PublishLimitTime and is replaced by each received time.
                int remain = GlobalVars.PublishLimitTime;
                OperatorEntity op;

                @Override
                public boolean handleMessage(Message message) {
                    Button timesRemainBt =
                            ((Button) getView().findViewById(R.id.tkTimeRemainsBt));

                    switch (message.what) {
                        case OperaterCode.OpTalkerInfo:
                            op = (OperatorEntity) message.obj;
                            break;
                    }


                    // The label always shows the received time. The mic view's number and the
                    // spoken count appear only at or below countdownTime.
                    if (message.what == OperaterCode.OpPublishTimeRemain) {
                        remain = message.arg1;
                        timesRemainBt.setText("" + remain);
                        if (remain <= countdownTime) {
                            micView.setCountDown(true, "" + remain);
                            if (SharedPreferencesCache.getPreference().tts)
                                TTSClass.ttsInstecne().speech("" + remain);
                        }
                    }

                    // During a received emergency the marker follows parity: even seconds show it
                    // and odd seconds hide it, so at one message per second it blinks.
                    if (emergencyReceived) {
                        if (remain % 2 == 0)
                            micView.showEmergency(true);
                        else
                            micView.showEmergency(false);
                    } else {
                        if (remain <= countdownTime)
                            micView.invalidate();
                    }
                    // When the talker sent an address, the line alternates every three seconds.
                    // remain / 3 % 2 is 0 for 54 to 56, so the nickname shows, and 1 for 57 to 59,
                    // so the address shows.
                    if (op != null && op.user != null && op.address != null && !op.address.isEmpty()) {
                        TextView talkerTv = ((TextView) getView().findViewById(R.id.tkTalkerTxt));
                        if (remain / 3 % 2 == 0) {
                            talkerTv.setText(op.user.user_nickname);
                        } else {
                            talkerTv.setText(op.address);
                        }
                    }
                    return false;
                }
            });

        // Each call refreshes the stored op, including when the handler already existed.
        Message msg = new Message();
        msg.what = OperaterCode.OpTalkerInfo;
        msg.obj = op;
        subscribeCountdownHandler.sendMessage(msg);
    }

    /**
     * Drops queued updates, resets the label to 60 and hides the emergency marker. The handler
     * object itself is kept for the next subscription.
     */
    void stopSubscribeTimeoutHandler() {
        if (subscribeCountdownHandler != null)
            subscribeCountdownHandler.removeCallbacksAndMessages(null);

        ((Button) getView().findViewById(R.id.tkTimeRemainsBt)).setText("60");
        micView.showEmergency(false);
    }

    /**
     * The flag must be true before startPublishing, whose worker thread checks it to speak the
     * emergency announcement.
     */
    void startEmergencyCall() {
        emergencyCall = true;
        startPublishing();
    }

    /**
     * stopPublishing reads emergencyCall to choose OpEmergencyFinished before it resets the flag.
     */
    void stopEmergencyCall() {
        stopPublishing();
        emergencyCall = false;
    }

    /**
     * Called when hearing ends, when an emergency request interrupts hearing, and after a
     * successful join. The talker line falls back to this device's address only when showAddress
     * is on.
     */
    void resetCallerInfoView() { //stop subscribe된 상태의 화면출력을 만든다..
        String address = "";
        if (SharedPreferencesCache.getPreference().showAddress) {
            address = LocationSpeed.getInstance().getAddress();
        }

        ((TextView) getView().findViewById(R.id.tkTalkerTxt)).setText(address);
        ((TextView) getView().findViewById(R.id.tkTalkerSpeedTxt)).setText("");
        getView().findViewById(R.id.tkTalkerEarphoneTxt).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.tkTalkerBluetoothImg).setVisibility(View.INVISIBLE);
    }

    /**
     * Ignored while an emergency is being sent or received, or while talking. Otherwise a
     * confirmation dialog runs requestEmergency when it completes.
     */
    private void onClickEmergency() {
        if (emergencyCall || emergencyReceived || micView.getState() == MicView.StateEnum.TALKING)
            return;

        //요청구간
        EmergencyFragment fragment = EmergencyFragment.newInstance();
        fragment.setOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Object obj) {
                fragment.dismiss();
                TalkieFragment.this.requestEmergency();
            }
        });
        fragment.show(getFragmentManager(), "EmergencyFragment");
    }

    /**
     * 유저 리스드 서버로 부터 전송 받았을 때의 처리
     */
    private void onUsersInfoReceived(OperatorEntity op) {
        // Reply to requestUserList: shows op.chUserInfo in a dialog with no title.
        UsersInChannelFragment usersInChannelFragment = new UsersInChannelFragment();
        usersInChannelFragment.setUserList(op.chUserInfo);
        usersInChannelFragment.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
        usersInChannelFragment.show(getFragmentManager(), "UsersInChannelFragment");
    }

    /**
     * Reply to requestIndividualUserList. Picking a user sends the one-to-one request, then closes
     * the list.
     */
    private void onIndividualUserListReceived(OperatorEntity op) {
        final IndividualFragment individualFragment = IndividualFragment.newInstance(op.chUserInfo);
        OnClickIndividualUserListener listener = new OnClickIndividualUserListener() {
            @Override
            public void onClick(UserEntity userEntity) {
                requestIndividual(userEntity);
                individualFragment.dismiss();
            }
        };
        individualFragment.setListener(listener);
        individualFragment.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
        individualFragment.show(getFragmentManager(), "IndividualFragment");
    }

    ///UI<->데이터 기능 start
    private void onClickChannelCreate() {
        // Users flagged nochannel get an alert instead of the creation dialog. A newly created
        // channel is joined at once.
        UserEntity user = SharedPreferencesCache.getCurrentUser();
        if (user.nochannel) {
            AlertDialog.Builder alert;
            alert = new AlertDialog.Builder(getActivity());

            alert.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.setMessage("권한이 없습니다.");
            alert.show();
        } else {
            final ChannelCreationFragment fragment = ChannelCreationFragment.newInstance();
            fragment.setOnCompleteLister(new OnClickChannelChangeListener() {
                @Override
                public void changeChannel(final ChannelsEntity channel) {
                    joinChannel(channel);
                }
            });
            fragment.show(getFragmentManager(), ChannelCreationFragment.TAG);
        }
    }

    /**
     * Ends the current talk state, then asks the server over HTTP to join. Only CodeOk updates
     * GlobalVars, opens the sockets, updates the labels and saves the last channel. A full channel
     * only shows an alert, leaving the previous ChannelId in place.
     */
    void joinChannel(final ChannelsEntity channel) {
        //말하거나 듣는 중이면 멈춘다..
        switch (micView.getState()) {
            case TALKING:
                if (emergencyCall)
                    stopEmergencyCall();
                else
                    stopPublishing();
                break;
            case HEARING:
                stopSubscribe();
                break;
            default:
                break;
        }



        ChannelsOperator.join(channel, new HttpRequestAsync.OnCompleteListener() {
            @Override
            public void onSuccess(String result) {
                // An empty or null body, one that is not JSON, or one that parses to null, is
                // reported as error 404.
                // Codes other than 200 and 411 go to onError with the server's code.
                if (result != null && !result.equals("")) {
                    ResponseMessageEntity res = ResponseMessageEntity.parse(result);
                    if (res == null) {
                        onError(404, result);
                    } else {
                        switch (res.code) {
                            case ResponseCodes.CodeOk:
                                {
                                    // ChannelId is stored as text built from the numeric id; other
                                    // methods compare it with op.cid and check whether it is
                                    // empty.
                                    GlobalVars.ChannelId = "" + channel.id;
                                    GlobalVars.ChannelTitle = channel.channel_title;

                                    resetCallerInfoView();

                                    micView.setState(MicView.StateEnum.WAIT, true);
                                    // Sockets start only after the globals hold the new channel.
                                    startSocket();

                                    Toast.makeText(getActivity(), channel.channel_number + ":" + channel.channel_title + "에 연결되었습니다.", Toast.LENGTH_SHORT).show();
                                    ((Button) getView().findViewById(R.id.tkChannelsBt)).setText(getString(R.string.channel) + channel.channel_number);
                                    ((TextView) getView().findViewById(R.id.tkChannelNameTv)).setText(channel.channel_title);

                                    //마지막 채널을 기억했다가 다음에 자동 입장할 수 있도록한다...
                                    SharedPreferencesCache.setLastChannel(channel);

                                    //채널에 입장할땐 혹시 패스워드처리가 되어있다면 저장하자
                                    if ((channel.channel_pw != null) && (!channel.channel_pw.equals("")))
                                        SharedPreferencesCache.putChannelPassword(channel.id, channel.channel_pw);

                                    // Uses the per-channel nickname, or the account nickname when
                                    // that is empty.
                                    String nickname = SharedPreferencesCache.getChannelNickname(GlobalVars.ChannelId);
                                    if (nickname.isEmpty()) {
                                        nickname = SharedPreferencesCache.getCurrentUser().user_nickname;
                                    }
                                    ((AutoFitTextView) getView().findViewById(R.id.tkMyNameTv)).setText(nickname);
                                }
                                break;
                            case ResponseCodes.CodeChannelIsFull:
                                AlertDialog.Builder alert;
                                alert = new AlertDialog.Builder(getActivity());

                                alert.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alert.setMessage("허용인원을 초과했습니다.");
                                alert.show();
                                break;
                            default: {
                                onError(res.code, result);
                            }
                        }
                    }

                } else {
                    onError(404, result);
                }
            }

            // onFail and onError post their alerts with runOnUiThread. onError is also called
            // directly from onSuccess for empty, unparsable or unexpected replies.
            @Override
            public void onFail(String result) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder alert;
                        alert = new AlertDialog.Builder(getActivity());
                        alert.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert.setMessage(getString(R.string.network_failure));
                        alert.show();
                    }
                });
            }

            @Override
            public void onError(final int code, final String result) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder alert;
                        alert = new AlertDialog.Builder(getActivity());

                        alert.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert.setMessage(getString(R.string.network_error));
                        alert.show();
                    }
                });
            }

        });
    }

    /**
     * Connects the play socket, then the chat socket, on a worker thread; on IOException the user
     * is asked to restart or quit. startKeepConnection runs right away on the calling thread and
     * does not wait for that attempt.
     */
    void startSocket() {
        //채널에 입장하면 채널 접속용으로..사용될 소켓을 연결한다...

        new Thread(new Runnable() {
            @Override
            public void run() {
                //현재롸 서버로 접속
                try {
                    SocketMediaControl.socketInstence().startPlaySocket();
                    SocketMediaControl.socketInstence().startChatSocket();
                } catch (IOException e) {
                    e.printStackTrace();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                            alert.setMessage(getString(R.string.network_cannot_access));
                            alert.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    BaseApplication.restartApp();
                                    dialog.dismiss();
                                }
                            });
                            alert.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    BaseApplication.destroyApp();
                                    dialogInterface.dismiss();
                                }
                            });

                            // setOnDismissListener exists only from API 17 (JELLY_BEAN_MR1), so
                            // older devices skip it. Where it is set, dismissal after either
                            // button also calls restartApp.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        BaseApplication.restartApp();
                                    }
                                });
                            }

                            alert.show();
                        }
                    });
                }
            }
        }).start();
        SocketMediaControl.socketInstence().startKeepConnection();
    }

    @Override
    public void onStart() {
        WsLog.d("onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        WsLog.d("onResume");
        super.onResume();

        //화면이 다시 재개됐으면 네트워크 연결을 체크하자...
        if (GlobalVars.ChannelId != null && !GlobalVars.ChannelId.isEmpty()) {
            // Returning to the screen rechecks the sockets and Bluetooth, but only when a channel
            // is joined.
            SocketMediaControl.socketInstence().checkSockets();
            BluetoothManager.btInstance().checkBluetoothConnectionWithThread(getActivity());
        }
    }

    @Override
    public void onPause() {
        WsLog.d("onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        WsLog.d("onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        WsLog.d("onDestroy");
        super.onDestroy();
    }

    ///트래픽 호출
    void setupTrafficCalc() {
        // Shows traffic in KB once per second. The handler re-posts message 1 after each update,
        // and the hasMessages check keeps a second call from starting a parallel loop. For
        // example, 5120 bytes is shown as 5KB.
        final WsTraffic traffic = new WsTraffic(getActivity());
        final TextView trafficTx = ((TextView) getView().findViewById(R.id.tkTrafficTx));
        if (trafficHandler == null)

            trafficHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    String amount = "" + Math.round(traffic.getCalcTrafficBytes() / 1024) + "KB";
                    trafficTx.setText(amount);
                    WsLog.i("Traffic:" + amount);

                    trafficHandler.sendEmptyMessageDelayed(1, 1000);
                    return false;
                }
            });
        if (!trafficHandler.hasMessages(1)) {
            trafficHandler.sendEmptyMessageDelayed(1, 1000);
        }
    }

    /**
     * Counts down this client's send, one tick per second starting one second after the call. Each
     * tick computes remain = PublishLimitTime - talkTimes, then adds one to talkTimes. With a
     * limit of 10, ticks send 10, 9 … 1 to the channel, and the eleventh tick finds 0 and stops
     * the send. stopPublishTimeoutHandler nulls the handler, so each send builds a new one.
     */
    void startPublishTimeoutHandler() {

        if (publishCountdownHandler == null)
            publishCountdownHandler = new Handler(new Handler.Callback() {
                int remain = GlobalVars.PublishLimitTime;

                @Override
                public boolean handleMessage(Message message) {

                    Button timesRemainBt =
                            ((Button) getView().findViewById(R.id.tkTimeRemainsBt));
                    remain = GlobalVars.PublishLimitTime - talkTimes;
                    talkTimes++;

                    // Limit reached: the send is stopped as if released, then the countdown is
                    // cleared.
                    if (remain <= 0) {
                        remain = GlobalVars.PublishLimitTime;
                        if (emergencyCall)
                            stopEmergencyCall();
                        else
                            stopPublishing();

                        stopPublishTimeoutHandler();
                    } else {
                        // Each remaining second goes out as OpPublishTimeRemain with the channel
                        // id. Receivers pass it to onPublishTimeRemain.
                        OperatorEntity op = new OperatorEntity();
                        op.code = OperaterCode.OpPublishTimeRemain;
                        op.time = remain;
                        op.cid = "" + GlobalVars.ChannelId;
                        SocketMediaControl.socketInstence().sendOpInThread(SocketMediaControl.buildOpStr(op));


                        publishCountdownHandler.sendEmptyMessageDelayed(1, 1000);
                        if (remain <= countdownTime) {
                            micView.setCountDown(true, "" + remain);
                            micView.invalidate();
                            if (SharedPreferencesCache.getPreference().tts)
                                TTSClass.ttsInstecne().speech("" + remain);
                        }

                        // talkTimes has already been incremented, so with 2000 this holds from the
                        // third tick, about three seconds in.
                        if (talkTimes * 1000 > minMillsStartRecordDelay) {
                            //2초 이후 중지버튼이 활성화되도록 조치
                            enableMic = true;
                        }
                        timesRemainBt.setText("" + remain);

                    }
                    return false;
                }
            });

        publishCountdownHandler.sendEmptyMessageDelayed(1, 1000);
    }
    /**
     * Removes all pending ticks and nulls the handler, then resets the label to 60 and clears the
     * talker picture, countdown number and emergency marker.
     */
    void stopPublishTimeoutHandler() {
        if (publishCountdownHandler != null)
            publishCountdownHandler.removeCallbacksAndMessages(null);
        publishCountdownHandler = null;

        ((Button) getView().findViewById(R.id.tkTimeRemainsBt)).setText("60");
        micView.setTalkerPicture(null);
        micView.setCountDown(false, "");
        micView.showEmergency(false);
    }


    /**
     * Time of the last user drag on the volume bar, set when the fragment is created and updated
     * by the seek listener.
     */
    long volumeChangedTime = System.currentTimeMillis();

    /**
     * Binds the seek bar to one audio stream: music normally, voice call while Bluetooth SCO is
     * connected. Its maximum and position come from that stream. Only user drags set the volume,
     * using FLAG_PLAY_SOUND so a sound plays. The Bluetooth listener calls this again to switch
     * streams.
     */
    void setupVolumeControl() {
        final AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        int streamType = AudioManager.STREAM_MUSIC;

        if (BluetoothManager.btInstance().isBluetoothScoConnected()) {
            streamType = AudioManager.STREAM_VOICE_CALL;
        }
        volumeSeekBar = (SeekBar) getView().findViewById(R.id.tkVolumeSeek);
        volumeSeekBar.setMax(am.getStreamMaxVolume(streamType));
        WsLog.i("max volume:" + am.getStreamMaxVolume(streamType));
        volumeSeekBar.setProgress(am.getStreamVolume(streamType));

        final int volumeStreamType = streamType;
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    WsLog.d("seekbar changed fromUser:" + fromUser);
                    // setProgress calls from code arrive with fromUser false and are only logged,
                    // so rebinding does not change the volume.
                    if (fromUser) {
                        volumeChangedTime = System.currentTimeMillis();
                        am.setStreamVolume(volumeStreamType, progress, AudioManager.FLAG_PLAY_SOUND);
                    }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }


    /**
     * Returns at once when there is no activity. Asks for GPS updates at least 5000 ms and 10 m
     * apart, with the LocationSpeed singleton as the listener. Then fills the speed and address
     * views from the preferences, installs a change listener if none exists, and starts the
     * singleton.
     */
    void startLocationSpeed() {

        if (getActivity() == null)
            return;

        PreferenceEntity pref = SharedPreferencesCache.getPreference();

        LocationManager locationManager = ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE));
        LocationSpeed locationSpeed = LocationSpeed.getInstance();
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, locationSpeed);

        if (getView() != null) {
            TextView mySpeedTxt = ((TextView) getView().findViewById(R.id.tkMySpeedTxt));
            if (pref.showMySpeed) {
                // A shown speed starts at 0 until the first update arrives; an existing value is
                // kept.
                if (mySpeedTxt.getText().toString().equals(""))
                    mySpeedTxt.setText("0");
            } else
                mySpeedTxt.setText("");

            // The talker line also shows the speaker's name, so the address is written there only
            // when not hearing.
            if (micView.getState() != MicView.StateEnum.HEARING) {
                //수신중이 아닐 때만 주소를 표시한다...
                TextView locationTxt = ((TextView) getView().findViewById(R.id.tkTalkerTxt));
                if (pref.showAddress) {
                    locationTxt.setText(locationSpeed.getAddress());
                } else {
                    locationTxt.setText("");
                }
            }
        }
        // An existing listener is kept; it reads the preferences on each change, so new settings
        // apply. stopLocationSpeed clears it so the next start installs a new one.
        if (locationSpeed.getOnChangeSpeedListener() == null)
            locationSpeed.setOnChangeSpeedListener(new LocationSpeed.OnChangeSpeedListener() {
                @Override
                public void onChangeSpeed(int speed) {
                    if (getView() != null) {
                        PreferenceEntity pref = SharedPreferencesCache.getPreference();
                        if (pref.showMySpeed) {
                            TextView mySpeedTxt = ((TextView) getView().findViewById(R.id.tkMySpeedTxt));
                            if (mySpeedTxt != null)
                                mySpeedTxt.setText("" + speed + "\nKm/h");
                        }

                        if (pref.showAddress) {
                            if (micView.getState() != MicView.StateEnum.HEARING) {
                                TextView locationTxt = ((TextView) getView().findViewById(R.id.tkTalkerTxt));
                                locationTxt.setText(locationSpeed.getAddress());
                            }
                        }
                    }
                }
            });
        locationSpeed.start();
    }

    /**
     * Clears the speed, clears the talker line when the address is hidden and nothing is being
     * heard, then removes the change listener and stops LocationSpeed.
     */
    void stopLocationSpeed() {
        if (getView() != null) {
            TextView speedTv = ((TextView) getView().findViewById(R.id.tkMySpeedTxt));
            if (speedTv != null)
                speedTv.setText("");

            if (micView.getState() != MicView.StateEnum.HEARING) {
                if (!SharedPreferencesCache.getPreference().showAddress) {
                    ((AutoFitTextView) getView().findViewById(R.id.tkTalkerTxt)).setText("");
                }
            }
        }

        LocationSpeed locationSpeed = LocationSpeed.getInstance();
        locationSpeed.setOnChangeSpeedListener(null);
        locationSpeed.stop();
    }

    /**
     * Maps volume, headset-hook, media-stop and media-play keys to the mic. KeyEvent.ACTION_DOWN
     * and ACTION_UP have the same values as MotionEvent's, 0 and 1, so onMicTouch treats them as a
     * press and a release. Returns false for every key, including the ones it handles.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        WsLog.w(event.getAction() + "//" + event.getKeyCode());
        int keyAction = event.getAction();
        switch (keyAction) {
            case KeyEvent.ACTION_UP:
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        onMicTouch(keyAction);
                        break;
                }
                break;
            case KeyEvent.ACTION_DOWN:
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        onMicTouch(keyAction);
                        break;
                }
                break;
        }

        return false;
    }

    /**
     * Created once and reused; flagMicKeyReceiverRegistered records whether it is currently
     * registered.
     */
    BroadcastReceiver micKeyBroadcastReceiver;

    public void registerMicKeyBroadcastReceiver() {
        if (micKeyBroadcastReceiver == null) {
            micKeyBroadcastReceiver = new BroadcastReceiver() {
                float volume;

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    WsLog.w(action + "??");
                    // Media-button and IntentKeySeecodeButton broadcasts act as a press (-1),
                    // which toggles sending. Volume-change broadcasts are only logged.
                    if (action.equals(GlobalVars.IntentKeyMediaButton)) {
                        onMicTouch(-1);
                    } else if ("android.media.VOLUME_CHANGED_ACTION".equals(action)) {
                        Integer changedVolume = (Integer) intent.getExtras().get("android.media.EXTRA_VOLUME_STREAM_VALUE");
                        WsLog.i("volume:" + changedVolume);
                    } else if (Intent.EXTRA_KEY_EVENT.equals(action)) {
                        WsLog.w("ACTION_MEDIA_BUTTON:");
                    } else if (GlobalVars.IntentKeySeecodeButton.equals(action)) {
                        onMicTouch(-1);
                    } else {
                        // Any other action is aborted, which stops an ordered broadcast from
                        // reaching receivers of lower priority.
                        try {
                            abortBroadcast();
                        } catch (RuntimeException e) {/*abortBroadcast이부분에서 런타임오류를 일으킨다..*/}
                    }
                }
            };
        }
        // A second call unregisters first, so only one registration is ever live.
        if (flagMicKeyReceiverRegistered)
            unregisterMicKeyBroadcastReceiver();
        IntentFilter filter = new IntentFilter();

        filter.addAction(GlobalVars.IntentKeyMediaButton);
        filter.addAction(GlobalVars.IntentKeySeecodeButton);
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        filter.setPriority(65535);
        // Only senders holding the app's signature permission reach the mic: the app itself and
        // the system's volume broadcast.
        this.getActivity().registerReceiver(micKeyBroadcastReceiver, filter,
                "com.welvizo.smartwalkietalkie.permission.MIC_BUTTON", null);
        flagMicKeyReceiverRegistered = true;
    }

    /**
     * The flag guards against unregistering a receiver that is not registered, which Android
     * rejects with IllegalArgumentException.
     */
    public void unregisterMicKeyBroadcastReceiver() {
        if (flagMicKeyReceiverRegistered)
            this.getActivity().unregisterReceiver(micKeyBroadcastReceiver);
        flagMicKeyReceiverRegistered = false;
    }

    /**
     * Full shutdown. Playback and recording stop first, then the socket threads. The operator,
     * countdown and traffic handlers are emptied and nulled so no delayed message reaches the
     * views. Location, receivers and text-to-speech are released last.
     */
    public void destroy() {
        if (SocketMediaControl.socketInstence().isPlaying())
            SocketMediaControl.socketInstence().stopPlay();
        if (SocketMediaControl.socketInstence().isRecording())
            SocketMediaControl.socketInstence().stopRecord();

        stopThreads();

        if (onOperatorListenHandler != null) {
            onOperatorListenHandler.removeCallbacksAndMessages(null);
            onOperatorListenHandler = null;
        }
        if (publishCountdownHandler != null) {
            publishCountdownHandler.removeCallbacksAndMessages(null);
            publishCountdownHandler = null;
        }

        if (subscribeCountdownHandler != null) {
            subscribeCountdownHandler.removeCallbacksAndMessages(null);
            subscribeCountdownHandler = null;
        }

        if (trafficHandler != null) {
            trafficHandler.removeCallbacksAndMessages(null);
            trafficHandler = null;
        }

        if (trafficHandler != null) {
            trafficHandler.removeCallbacksAndMessages(null);
            trafficHandler = null;
        }
        LocationSpeed.getInstance().stop();

        unregisterReceivers();

        TTSClass.ttsInstecne().release();
    }

    /**
     * Stops the operation reader and keep-alive on the shared SocketMediaControl, releases the
     * player and stops recording.
     */
    public void stopThreads() {
        SocketMediaControl.socketInstence().stopOpReader();
        SocketMediaControl.socketInstence().stopKeepConnection();
        SocketMediaControl.socketInstence().releasePlayer();
        SocketMediaControl.socketInstence().stopRecord();
    }

    /**
     * The receiver is created once, and its listener shows or clears the earphone label. Each call
     * registers it again for headset plug broadcasts.
     */
    void registerEarphoneReceiver() {
        if (earphoneIntentReceiver == null) {
            earphoneIntentReceiver = new EarphoneIntentReceiver();
            earphoneIntentReceiver.setOnstatusChangeListener(new EarphoneIntentReceiver.OnStatusChangeListener() {
                @Override
                public void onChange(boolean connected) {
                    TextView tkMyEarphoneTxt = (TextView) getView().findViewById(R.id.tkMyEarphoneTxt);
                    if (tkMyEarphoneTxt != null)
                        tkMyEarphoneTxt.setText(connected ? getString(R.string.earphonestate) : "");
                }
            });
        }

        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        getActivity().registerReceiver(earphoneIntentReceiver, filter);
    }

    /**
     * Routes phone-call events to a handler built here. A call that starts while sending hands the
     * floor back with OpPublishInterrupted and stops; while hearing, the player pauses on a worker
     * thread. When the call ends, Bluetooth is rechecked and, if still HEARING, play restarts
     * after one second.
     */
    void registerPhoneCall() {
        // 통화 상태 변경 이벤트 처리: 1 = 송수신 중지, 2 = 수신 재개
        WtCallReceiver.setCallEventHandler(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                boolean returnValue = true;
                switch (message.what) {
                    case WtCallReceiver.CallEvent_CallStarted:
                        if (micView != null) {
                            switch (micView.getState()) {
                                case TALKING:
                                    WsLog.v("stop talking");

                                    // Sent before stopPublishing, which then sends its own finish
                                    // code as well.
                                    SocketMediaControl.socketInstence().sendOpInThread(SocketMediaControl.buildOpStr(OperaterCode.OpPublishInterrupted, false));
                                    if (emergencyCall)
                                        stopEmergencyCall();
                                    else
                                        stopPublishing();
                                    break;
                                case HEARING:
                                    WsLog.v("stop paying");

                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            SocketMediaControl.socketInstence().pausePlayer();
                                        }
                                    }).start();
                                    break;
                            }
                        }

                        break;
                    case WtCallReceiver.CallEvent_CallEnded:
                        BluetoothManager.btInstance().checkBluetoothConnectionWithThread(getActivity());
                        switch (micView.getState()) {
                            case HEARING: {
                                WsLog.v("start hearing");
                                new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(1000);
                                            SocketMediaControl.socketInstence().startPlay();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }.start();
                                break;
                            }
                        }

                        break;
                }

                return returnValue;
            }
        }));

        // Listens for phone-state and outgoing-call broadcasts. WtCallReceiver.isOnCall is what
        // requestPublish, startPublishing and startSubscribe check.
        IntentFilter filter = new IntentFilter("android.intent.action.PHONE_STATE");
        filter.addAction("android.intent.action.NEW_OUTGOING_CALL");
        getActivity().registerReceiver(WtCallReceiver.getInstance(), filter);
    }

    /**
     * Registers the phone, mic-key, Bluetooth, headset, network and media-button receivers. On a
     * Bluetooth change the player is released on a worker thread. Then, on the UI thread, the icon
     * and the volume control are rebuilt so the seek bar follows the new stream.
     */
    void registerReceivers() {
        registerPhoneCall();

        registerMicKeyBroadcastReceiver();

        BluetoothManager.btInstance().registerBluetoothReceiver(getActivity());
        BluetoothManager.btInstance().setOnBluetoothStatusListener(new BluetoothManager.OnBluetoothStatusListener() {
            @Override
            public void onChange(boolean connected) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SocketMediaControl.socketInstence().releasePlayer();
                        WsLog.e("bluetooth changed:releasePlayer");
                    }
                }).start();

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((ImageView) getView().findViewById(R.id.tkBluetoothImg))
                                .setImageResource(connected ? R.drawable.bluetooth_on : R.drawable.bluetooth_off);
                        setupVolumeControl();
                    }
                });
            }
        });

        // Initial check so the icon and stream match the current link.
        BluetoothManager.btInstance().checkBluetoothConnectionWithThread(getActivity());

        BeepSoundOperator.getInstance(); //init...

        registerEarphoneReceiver();

        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        getActivity().registerReceiver(NetworkStateReceiver.getInstance(), filter);

        AudioManager mAudioManager;
        ComponentName mReceiverComponent;

        // Start listening for button presses
        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        mReceiverComponent = new ComponentName(getActivity(), MediaButtonIntentReceiver.class);
        // Registers the media-button component with AudioManager; unregisterReceivers removes it
        // using an equal ComponentName.
        mAudioManager.registerMediaButtonEventReceiver(mReceiverComponent);
    }

    /**
     * Failures from receivers that were never registered are swallowed, so this can run after a
     * partial setup.
     */
    public void unregisterReceivers() {
        try {
            getActivity().unregisterReceiver(NetworkStateReceiver.getInstance());

        } catch (Exception e) {
        }

        unregisterMicKeyBroadcastReceiver();

        BluetoothManager.btInstance().unregisterBluetoothReceiver(getActivity());

        if (earphoneIntentReceiver != null) {
            try {
                getActivity().unregisterReceiver(earphoneIntentReceiver);
            } catch (Exception e) {
            }
        }

        if (receiverFcm != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverFcm);

        ((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE))
                .unregisterMediaButtonEventReceiver(new ComponentName(getActivity(), MediaButtonIntentReceiver.class));

        try {
            getActivity().unregisterReceiver(WtCallReceiver.getInstance());
        } catch (Exception e) {
        }
    }

    ///옵션 호출이 아래서부터 시작
    private void openPreferenceFragment() {
        // When the preference screen completes, location tracking stops if both speed and address
        // are hidden and restarts otherwise. The shown nickname is then refreshed for the current
        // channel.
        PreferenceFragment preferenceFragment = PreferenceFragment.newInstance().setOnCompleteListener(new OnCompleteListener() {

            @Override
            public void onComplete(Object obj) {

                //프리퍼런스 후처리를 여기서하게 한다..!
                PreferenceEntity pref = SharedPreferencesCache.getPreference();
                if (!pref.showMySpeed && !pref.showAddress) {
                    stopLocationSpeed();
                } else {
                    startLocationSpeed();
                }

                UserEntity user = SharedPreferencesCache.getCurrentUser();
                if (getView() != null) {
                    String nickname = SharedPreferencesCache.getChannelNickname(GlobalVars.ChannelId);
                    if (nickname.isEmpty()) {
                        nickname = user.user_nickname;
                    }
                    ((AutoFitTextView) getView().findViewById(R.id.tkMyNameTv)).setText(nickname);
                }
            }
        });

        // Added into the main container, not shown as a dialog.
        getFragmentManager().beginTransaction().add(R.id.container_main, preferenceFragment).commit();
    }

    /**
     * Needs a joined channel with a title. An existing CallSmsListFragment found by tag is brought
     * back by popping the back stack to the entry named after its class; otherwise a new dialog is
     * shown.
     */
    private void openCallSmsFragment() {
        if (!GlobalVars.ChannelId.isEmpty() &&
                GlobalVars.ChannelTitle != null &&
                !GlobalVars.ChannelTitle.equals("")) {

            Fragment f = getFragmentManager().findFragmentByTag("CallSmsListFragment");
            if (f instanceof CallSmsListFragment) {
                getFragmentManager().popBackStackImmediate(f.getClass().getName(), 0);
            } else {
                CallSmsListFragment fragment = CallSmsListFragment.newInstance();
                fragment.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
                fragment.show(getFragmentManager(), "CallSmsListFragment");
            }
        } else {
            AlertDialog.Builder alert;
            alert = new AlertDialog.Builder(getActivity());

            alert.setMessage("채널에 입장한 후에 사용할 수 있습니다.");
            alert.show();
        }
    }

    /**
     * Same reuse-by-tag pattern as openCallSmsFragment; choosing a channel in a new list calls
     * joinChannel.
     */
    private void openChannelList() {
        Fragment f = getFragmentManager().findFragmentByTag("ChannelListFragment");
        if (f instanceof ChannelListFragment) {
            getFragmentManager().popBackStackImmediate(f.getClass().getName(), 0);
        } else {

            ChannelListFragment fragment = ChannelListFragment.newInstance();
            fragment.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
            fragment.setOnClickChannelChangeListener(new OnClickChannelChangeListener() {
                @Override
                public void changeChannel(ChannelsEntity channel) {
                    joinChannel(channel);
                }
            });

            fragment.show(getFragmentManager(), "ChannelListFragment");
        }
    }

    /**
     * Sent only inside a channel. The list comes back as OpUsersInfoInChannel and is shown by
     * onUsersInfoReceived.
     */
    void requestUserList() {
        if (GlobalVars.ChannelId.isEmpty()) {
            Toast.makeText(getActivity(), "채널에 입장해주세요", Toast.LENGTH_SHORT).show();
        } else {
            SocketMediaControl.socketInstence().sendOpInThread(SocketMediaControl.buildOpStr(OperaterCode.OpUsersInfoInChannel, false));
        }
    }

    /**
     * Sent only inside a channel. The reply arrives as OpIndividualUserList and opens the picker
     * in onIndividualUserListReceived.
     */
    void requestIndividualUserList() {
        if (GlobalVars.ChannelId.isEmpty()) {
            Toast.makeText(getActivity(), "채널에 입장해주세요", Toast.LENGTH_SHORT).show();
        } else {
            SocketMediaControl.socketInstence().sendOpInThread(SocketMediaControl.buildOpStr(OperaterCode.OpIndividualUserList, true));
        }
    }

    /**
     * Starts a one-to-one channel with destUser; choosing oneself is refused. The current send and
     * playback are stopped, the pair's id replaces ChannelId while ChannelTitle keeps its old
     * value, the labels are updated and the request goes out through sendOpInThread.
     */
    void requestIndividual(final UserEntity destUser) {
        final UserEntity curUser = SharedPreferencesCache.getCurrentUser();
        if (curUser.id == destUser.id) {
            Toast.makeText(getActivity(), "본인입니다", Toast.LENGTH_SHORT).show();
        } else {
            if (micView.getState() == MicView.StateEnum.TALKING) {
                if (emergencyCall)
                    stopEmergencyCall();
                else
                    stopPublishing();
            }

            if (SocketMediaControl.socketInstence().isPlaying())
                stopSubscribe();

            String cid = IndividualClass.buildChannelId(curUser.id, destUser.id);
            GlobalVars.ChannelId = cid;
            ((TextView) getView().findViewById(R.id.tkChannelsBt)).setText(getString(R.string.channel) + cid);
            ((TextView) getView().findViewById(R.id.tkChannelNameTv)).setText(IndividualClass.buildChannelTitle(curUser));
            ((TextView) getView().findViewById(R.id.tkUsersCounterBt)).setText("");

            OperatorEntity op = new OperatorEntity(OperaterCode.OpIndividualRequest);
            op.cid = cid;
            op.indiUid = destUser.id;

            SocketMediaControl socketMediaControl = SocketMediaControl.socketInstence();
            socketMediaControl.sendOpInThread(SocketMediaControl.buildOpStr(op, true));

            // With tts on and no call, this sleeps 500 ms on the calling thread, then speaks the
            // notice and pauses the player.
            if (SharedPreferencesCache.getPreference().tts) {
                if (!WtCallReceiver.isOnCall()) {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String nickname = SharedPreferencesCache.getChannelNickname(GlobalVars.ChannelId);
                    if (nickname.isEmpty()) {
                        nickname = curUser.user_nickname;
                    }
                    TTSClass.ttsInstecne().speech(nickname + getString(R.string.indi_text));
                    socketMediaControl.pausePlayer();
                }
            }
        }
    }

    /**
     * Accepts an incoming one-to-one request. It ends the current talk state, then sets ChannelId
     * to op.cid and ChannelTitle to a title built from op.user. The server is told on two paths:
     * OpRecieverInfo goes directly on the media socket from a worker thread, and OpUserInfo goes
     * through sendOpInThread.
     */
    void onIndividualRequest(final OperatorEntity op) {
        switch (micView.getState()) {
            case TALKING:
                if (emergencyCall)
                    stopEmergencyCall();
                else
                    stopPublishing();
                break;
            case HEARING:
                stopSubscribe();
                break;
            default:
                break;
        }
        final String channelTitle = IndividualClass.buildChannelTitle(op.user);
        GlobalVars.ChannelId = op.cid;
        GlobalVars.ChannelTitle = channelTitle;

        new Thread(new Runnable() {
            @Override
            public void run() {
                OperatorEntity mediaOp = new OperatorEntity(OperaterCode.OpRecieverInfo);
                mediaOp.cid = op.cid;
                try {
                    SocketMediaControl.socketInstence().sendOp(SocketMediaControl.socketInstence().getMediaSocket(),
                            SocketMediaControl.buildOpStr(mediaOp, true));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                //미디어소켓 넌블럭 처리 전이니 통화중일때 tts쓰면 안돼요!!!!!!!!
                if (SharedPreferencesCache.getPreference().tts) {
                    if (!WtCallReceiver.isOnCall()) {
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        TTSClass.ttsInstecne().speech(op.user.user_nickname + getString(R.string.indi_text));
                    }
                }
            }
        }).start();

        OperatorEntity chatOp = new OperatorEntity(OperaterCode.OpUserInfo);
        chatOp.cid = op.cid;
        SocketMediaControl.socketInstence().sendOpInThread(SocketMediaControl.buildOpStr(chatOp, true));

        ((Button) getView().findViewById(R.id.tkChannelsBt)).setText(getString(R.string.channel) + op.cid);
        ((TextView) getView().findViewById(R.id.tkChannelNameTv)).setText(channelTitle);
    }

    /**
     * Only rewrites the member-count label from op.chUs when a member enters or leaves; no
     * animation is started here.
     */
    private void animationMember(final OperatorEntity op) {
        ((Button) getView().findViewById(R.id.tkUsersCounterBt)).setText(getString(R.string.UserCountInChannel) + op.chUs);
    }
}
