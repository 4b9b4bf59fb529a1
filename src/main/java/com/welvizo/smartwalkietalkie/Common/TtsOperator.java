/*
 * Singleton that runs a Korean TextToSpeech engine and reports its events to one listener. Callers
 * set Context, register a listener and enable use, then call Start to build the engine. In onInit
 * the engine checks Korean support, sets pitch and rate, and forwards utterance callbacks to the
 * listener. Speech talks only when use is on, the engine is ready, Korean is supported and no
 * forced utterance is playing. SpeechByForce also works while use is off: it installs a one-shot
 * listener that speaks once init completes, then shuts the engine down and turns use off.
 */
package com.welvizo.smartwalkietalkie.Common;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;
import java.util.Locale;

public class TtsOperator {
    static private final TtsOperator uniqueInstance = new TtsOperator();

    private final static String TAG = TtsOperator.class.getSimpleName();

    /**
     * The engine is static, while every other field belongs to the single instance.
     */
    private static TextToSpeech mTTS = null;
    private boolean bTTSInit;
    private boolean bTTSSupport;
    Context context;
    MyApplication app;
    int oldVolume;

    public interface TtsOperatorListener {
        public void UtteranceStart();

        public void UtteranceDone();

        public void UtteranceError();

        public void UtteranceProgressListenerError();

        public void InitializationCompleted();

        public void InitializationError(int iErrorCode);

        public void LanguageError(int iErrorCode);
    }

    TtsOperatorListener listener = null;

    /**
     * bUse enables speech; bByForce marks the next Speech call as forced; bForce blocks ordinary
     * Speech calls until the forced utterance finishes.
     */
    private boolean bUse = false;
    private boolean bForce = false;
    private boolean bByForce = false;
    /**
     * One map holding a fixed utterance id is reused for every speak call.
     */
    HashMap<String, String> map = new HashMap<String, String>();

    private TtsOperator() {
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                "UniqueID" + "20150715");
    }

    public static TtsOperator getInstance() {
        return uniqueInstance;
    }

    /**
     * Needs Context() first. Each call stops and shuts down the old engine and creates a new one,
     * and onInit calls the listener without a null check.
     */
    private void TTSInit() {
        if (context == null)
            return;

        if (mTTS != null) {
            mTTS.stop();
            mTTS.shutdown();
        }

        mTTS = new TextToSpeech(context,
                new TextToSpeech.OnInitListener() {//TTS 초기화 & 리스너 등록
                    @Override
                    public void onInit(int status) {
                        if (status == TextToSpeech.SUCCESS) {
                            bTTSInit = true;
                            int available = mTTS
                                    .isLanguageAvailable(Locale.KOREA);//한국어 지원 여부 검사

                            // isLanguageAvailable returns negative codes such as LANG_MISSING_DATA
                            // (-1) and LANG_NOT_SUPPORTED (-2) when the language is unusable, and
                            // LANG_AVAILABLE is 0, so anything below it counts as unsupported.
                            if (available < TextToSpeech.LANG_AVAILABLE) {
                                bTTSSupport = false;
                                listener.LanguageError(available);

                            } else {
                                bTTSSupport = true;

                                Locale lang = Locale.KOREA;//한국어 지원하니 설정

                                mTTS.setLanguage(lang);
                                mTTS.setPitch(1.5f);//음성 톤 (default 1.0)
                                mTTS.setSpeechRate(1.5f);//재생 속도 (default 1.0)

                                int resultCode = mTTS
                                        .setOnUtteranceProgressListener(new UtteranceProgressListener() {//각각의 메시지에 대한 ID를 판독할 수 있게 해주는 리스너 등록
                                            @Override
                                            public void onStart(
                                                    String utteranceId) {
                                                listener.UtteranceStart();
                                            }

                                            @Override
                                            public void onDone(
                                                    String utteranceId) {
                                                listener.UtteranceDone();
                                                // Clearing bForce lets ordinary Speech calls through
                                                // again.
                                                bForce = false;
                                            }

                                            @Override
                                            public void onError(
                                                    String utteranceId) {
                                                listener.UtteranceError();
                                                bForce = false;
                                            }
                                        });

                                if (resultCode == TextToSpeech.SUCCESS) {
                                    listener.InitializationCompleted();
                                } else {
                                    listener.UtteranceProgressListenerError();
                                }
                            }
                        } else {
                            bTTSInit = false;
                            listener.InitializationError(status);
                        }
                    }
                });
    }

    public void Context(Context aContext) {
        context = aContext.getApplicationContext();
        // The cast requires the application class to be MyApplication; otherwise it throws
        // ClassCastException.
        app = (MyApplication)context;
    }

    public void TTSSpeakerListener(TtsOperatorListener listener) {
        this.listener = listener;
    }

    public void Speech(String msg) {
        // Every early return also clears bByForce, so a dropped forced request does not turn a
        // later ordinary call into a forced one.
        if (!bUse) {
            bByForce = false;
            return;
        } else if (bForce) {
            bByForce = false;
            return;
        }

        if (!isTTSInit()) {
            bByForce = false;
            return;
        }

        if (!bTTSSupport) {
            bByForce = false;
            return;
        }

        // Turns the pending forced flag into bForce, so ordinary Speech calls cannot cut this
        // utterance off with QUEUE_FLUSH.
        if (bByForce) {
            bForce = true;
            bByForce = false;
        }

        mTTS.speak(msg, TextToSpeech.QUEUE_FLUSH, map);
    }

    public void SpeechByForce(final String msg) {
        bByForce = true;

        if (bUse) {
            Speech(msg);
        } else {
            Use(true);
            // Replaces whatever listener the caller had registered, and nothing restores it
            // afterwards.
            TTSSpeakerListener(new TtsOperatorListener() {
                @Override
                public void UtteranceStart() {

                }

                @Override
                public void UtteranceDone() {
                    // Clear shuts the engine down after the forced utterance, so later speech
                    // needs Start again.
                    Clear();
                    Use(false);
                }

                @Override
                public void UtteranceError() {
                    Clear();
                    Use(false);
                }

                @Override
                public void UtteranceProgressListenerError() {

                }

                @Override
                public void InitializationCompleted() {
                    Speech(msg);
                }

                @Override
                public void InitializationError(int iErrorCode) {

                }

                @Override
                public void LanguageError(int iErrorCode) {

                }
            });

            // Speaking waits for InitializationCompleted, because the new engine is not ready yet.
            Start();
        }
    }

    public void Start() {
        // Does nothing until both Context and a listener have been set.
        if (context != null && listener != null) {
            TTSInit();
        }
    }

    public void Stop() {
        if (mTTS != null)
            mTTS.stop();
    }

    /**
     * mTTS still points at the shut-down engine, but bTTSInit becomes false, so Speech refuses
     * until Start builds a new engine.
     */
    public void Clear() {
        if (mTTS != null) {
            mTTS.stop();
            mTTS.shutdown();
            bTTSInit = false;
            bTTSSupport = false;
        }
    }

    public boolean isTTSInit() {
        return bTTSInit;
    }

    public void Use(boolean use) {
        bUse = use;
    }
}
