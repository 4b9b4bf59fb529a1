/*
 * Test screen that either streams microphone audio up to an Icecast server or plays a stream back
 * from it, with a seek bar choosing the upload bitrate. Publishing and subscribing exclude each
 * other: starting one goes through the other's toggle, so the flag and the button label change
 * together. A TrafficCalcTread runs from activity creation until onStop and is told when streaming
 * starts and ends and when the bitrate changes. The upstream encoder is built lazily on the first
 * publish from the shared Config and reused after that, while playback goes through the
 * IcecastPlayer singleton.
 */
package com.welvizo.smartwalkietalkie.Talkie;

import android.app.Fragment;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welvizo.smartwalkietalkie.Common.GlobalVars;
import com.welvizo.smartwalkietalkie.Common.TrafficCalcTread;
import com.welvizo.smartwalkietalkie.MediaControl.Mp3Recorder;
import com.welvizo.smartwalkietalkie.R;
import com.welvizo.smartwalkietalkie.shout.Config;
import com.welvizo.smartwalkietalkie.shout.IcecastPlayer;
import com.welvizo.smartwalkietalkie.shout.IcecastUpstream;

public class TestFragment extends Fragment implements View.OnClickListener {
    /**
     * Null between onStop and the next onResume, so calls made while stopped are guarded by null
     * checks.
     */
    private TrafficCalcTread trafficCalcThread;

    private Thread publishStatsTread;
    boolean hasPublished = false;

    private boolean isPublishing;
    private boolean isSubscribing;
    /**
     * Created in onCreate, before onCreateView wires the seek bar, so the seek bar listener can
     * write the bitrate into it from its first callback.
     */
    Config config;
    /**
     * Built on the first startPublish and kept for the fragment's lifetime; later publishes start
     * the same instance again.
     */
    IcecastUpstream encoder;
    Button status;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = new Config();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_talkie_test, container, false);
        view.findViewById(R.id.btnPublish).setOnClickListener(this);
        view.findViewById(R.id.btnSubscribe).setOnClickListener(this);
        view.findViewById(R.id.txtReady).setOnClickListener(this);
        status = (Button)view.findViewById(R.id.socket);
        status.setOnClickListener(this);
        view.findViewById(R.id.btnPublishType).setOnClickListener(this);
        setBitrateSeekbar(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hardware volume keys adjust the music stream while this activity is in front.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Started here rather than in onCreate because it needs the activity; onResume runs
        // afterwards, sees it non-null and starts no second thread.
        this.trafficCalcThread = new TrafficCalcTread(getActivity());
        this.trafficCalcThread.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Going through the toggles rather than stopPublish and stopSubscribe also clears the
        // flags and restores the button labels, so nothing is marked active once onStop runs.
        if (isPublishing) {
            onPublishToggle();
        }
        if (isSubscribing) {
            onSubscribeToggle();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onStop ended the traffic thread; coming back starts a new one.
        if (trafficCalcThread == null) {
            trafficCalcThread = new TrafficCalcTread(getActivity());
            trafficCalcThread.start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPublish:
                onPublishToggle();
                break;
            case R.id.btnSubscribe:
                onSubscribeToggle();
                break;
            case R.id.txtReady:
                onConnectTouch();
                break;
            case R.id.btnPublishType:
                onPublishTypeToggle();
                break;
            default:
                break;
        }
    }

    private void onConnectTouch() {
    }

    private void onPublishTypeToggle() {
    }

    /**
     * Acts first and flips the flag afterwards, so startPublish and stopPublish still see the old
     * state; the label then follows the new state.
     */
    private void onPublishToggle() {
        if (isPublishing) {
            stopPublish();
        } else {
            startPublish();
        }
        isPublishing = !isPublishing;
        ((Button) getView().findViewById(R.id.btnPublish)).setText(isPublishing ? "중지" : "말하기");
    }

    private void onSubscribeToggle() {

        Button subscribeButton = (Button) getView().findViewById(R.id.btnSubscribe);

        if (isSubscribing) {
            stopSubscribe();
        } else {
            startSubscribe();

        }
        isSubscribing = !isSubscribing;
        subscribeButton.setText(isSubscribing ? "중지" : "듣기");
    }

    public void startPublish() {
        // Turning subscription off through its toggle keeps isSubscribing and its label
        // consistent, so the two streams never run together.
        if (isSubscribing) {
            onSubscribeToggle();
        }
        if(trafficCalcThread != null) {
            trafficCalcThread.notifyStreamingStart();
        }
        // The bitrate is fixed while streaming; stopPublish enables the seek bar again.
        getView().findViewById(R.id.seekBar).setEnabled(false);

        
        if(encoder == null) {
            encoder = new IcecastUpstream(config,null);
            // The Handler binds to the calling thread's looper, which is the UI thread when
            // reached from a click, so these callbacks can touch views.
            encoder.setHandle(new Handler () {

                // message codes sent by the upstream encoder
                @Override
                public void handleMessage (Message msg) {
                    // Every error code clears the status button text and shows a toast; a started
                    // recording sets the text to Streaming and a stopped one clears it.
                    switch (msg.what) {
                        case Mp3Recorder.MSG_REC_STARTED:
                            TestFragment.this.status.setText("Streaming");
                            break;
                        case Mp3Recorder.MSG_REC_STOPPED:
                            TestFragment.this.status.setText("");
                            break;
                        case Mp3Recorder.MSG_ERROR_GET_MIN_BUFFERSIZE:
                            TestFragment.this.status.setText("");
                            Toast.makeText(getActivity(),"MSG_ERROR_GET_MIN_BUFFERSIZE", Toast.LENGTH_LONG).show();
                            break;
                        case Mp3Recorder.MSG_ERROR_REC_START:
                            TestFragment.this.status.setText("");
                            Toast.makeText(getActivity(),"Can not startPlay recording", Toast.LENGTH_LONG).show();
                            break;
                        case Mp3Recorder.MSG_ERROR_AUDIO_RECORD:
                            TestFragment.this.status.setText("");
                            Toast.makeText(getActivity(),"Error audio record", Toast.LENGTH_LONG).show();
                            break;
                        case Mp3Recorder.MSG_ERROR_AUDIO_ENCODE:
                            TestFragment.this.status.setText("");
                            Toast.makeText(getActivity(),"Error audio encode", Toast.LENGTH_LONG).show();
                            break;
                        case Mp3Recorder.MSG_ERROR_STREAM_INIT:
                            TestFragment.this.status.setText("");
                            Toast.makeText(getActivity(),"Can not setListener stream", Toast.LENGTH_LONG).show();
                            break;
                        default:
                            break;
                    }
                }

            });
        }

        encoder.start();

    }

    /**
     * Also called from onStop whether or not a publish is running, so each step must tolerate an
     * idle state; the traffic thread and the encoder are null-checked.
     */
    public void stopPublish() {
        if(trafficCalcThread != null) {
            trafficCalcThread.notifyStreamingEnd();
        }
        ((TextView) getView().findViewById(R.id.txtReady)).setText("대기");
        getView().findViewById(R.id.seekBar).setEnabled(true);

        if(encoder != null) {
            encoder.stop();
        }
    }

    public void startSubscribe() {
        // Same mutual exclusion as startPublish, in the other direction.
        if (isPublishing) {
            onPublishToggle();
        }

        // The stream address is built from GlobalVars.Domain with a fixed port and path.
        IcecastPlayer.getInstance().start("http://" + GlobalVars.Domain + ":8010/mp3list");
    }

    public void stopSubscribe() {
        IcecastPlayer.getInstance().stop();
    }



    private void setRetrySubscribeThread() {
    }

    @Override
    public void onStop() {
        super.onStop();
        // onPause has already toggled both streams off; these calls stop the encoder and the
        // player again, whatever the flags say.
        this.stopPublish();
        this.stopSubscribe();
        this.trafficCalcThread.stopRunning();
        this.trafficCalcThread = null;
    }


    public String getChannel() {
        return getResources().getString(R.string.streamChannel);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the shared player instance after onStop has already stopped playback.
        IcecastPlayer.getInstance().destroy();
    }

    private void setBitrateSeekbar(View v) {
        // Progress 0 to 10 maps to 16 + 8 × progress, a range of 16 to 96; the label and Config
        // get the same number.
        final int MAX_VALUE = 10;
        final TextView tvValue = (TextView)v.findViewById(R.id.txtBitrate);
        SeekBar sb = (SeekBar)v.findViewById(R.id.seekBar);
        sb.setMax(MAX_VALUE);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (tvValue != null) {
                    // Example: progress 3 gives 16 + 3 × 8 = 40.
                    tvValue.setText((16 + (progress * 8))+"bps");
                }

                if(trafficCalcThread != null) {
                    // A bitrate change restarts the traffic measurement; the thread does not exist
                    // yet during the first call, which comes from onCreateView.
                    trafficCalcThread.resetValue();
                }

                if(config != null) {
                    config.bitrate(16 + (progress * 8));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Moving from the default 0 to 2 fires onProgressChanged, so Config starts at 16 + 2 × 8 =
        // 32 and the label shows it before any touch.
        sb.setProgress(2);
    }

}
