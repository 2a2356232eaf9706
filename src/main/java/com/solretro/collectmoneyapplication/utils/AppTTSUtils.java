/*
 * Process-wide text-to-speech helper on the platform TextToSpeech engine that either speaks text
 * or synthesizes it to a file in the app's external cache. Engine setup is asynchronous: the last
 * request's text and mode are kept in mData and mTypePlay, and the init callback replays that
 * request once the engine succeeds with the Chinese locale. clear releases the engine and the
 * singleton, so the next getInstance starts a new engine.
 */
package com.solretro.collectmoneyapplication.utils;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public class AppTTSUtils {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile AppTTSUtils sAppTTSUtils;
    /**
     * Set true only after a successful init with a usable language; until then play requests
     * trigger a re-init and save requests are only remembered.
     */
    private boolean mInitStatus = false;
    private boolean mTypePlay = false;
    private TextToSpeech mTextToSpeech;
    private Context mContext;
    private String mData;

    private AppTTSUtils(Context context) {
        this.mContext = context;
        try {
            initTTS(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void init() {
    }

    public static AppTTSUtils getInstance(Context context) {
        if (sAppTTSUtils == null) {
            synchronized (AppTTSUtils.class) {
                if (sAppTTSUtils == null) {
                    // The application context is kept so the singleton holds no Activity; the
                    // context passed on later calls is ignored.
                    sAppTTSUtils = new AppTTSUtils(context.getApplicationContext());
                }
            }
        }
        return sAppTTSUtils;
    }


    private void initTTS(Context context) {

        //实例化自带语音引擎
        mTextToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                //判断是否转化成功
                if (status == TextToSpeech.SUCCESS) {
                    // Guards against the engine having been released by clear before this callback
                    // arrives.
                    if(mTextToSpeech==null){
                        return;
                    }
                    //默认设定语言为中文
                    int result = mTextToSpeech.setLanguage(Locale.CHINA);
                    //检查语言是否可用
                    if (result != TextToSpeech.LANG_COUNTRY_AVAILABLE && result != TextToSpeech.LANG_AVAILABLE) {
                        L.i("暂不支持该语言");
                    } else {
                        mTextToSpeech.setSpeechRate(1.0f);
                        mTextToSpeech.setPitch(1.0f);

                        mInitStatus = true;
                        if (mTypePlay) {
                            startTTS(mData);
                        } else {
                            saveTTS(mData);
                        }

                    }
                } else {
                    L.iw("TTS初始化失败.");
                }
            }
        });
    }


    public void startTTS(String data) {
        try {
            this.mData = data;
            mTypePlay = true;

            // Before the engine is ready, the old engine is shut down and a new one created; the
            // text is spoken later from the init callback, and only the latest text survives if
            // several arrive.
            if (!mInitStatus) {
                if (mTextToSpeech != null) {
                    mTextToSpeech.shutdown();
                }
                AppTTSUtils.this.initTTS(mContext);
                return;
            }

            if (mTextToSpeech != null) {
                HashMap<String, String> map = new HashMap<String, String>();
                // The text itself is the utterance id; QUEUE_ADD appends after any speech in
                // progress instead of interrupting it.
                String utteranceId = data;
                map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
                mTextToSpeech.speak(data, TextToSpeech.QUEUE_ADD, map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public void saveTTS(String data) {
        try {
            this.mData = data;
            mTypePlay = false;

            // Unlike startTTS, an early save does not re-create the engine; it waits for the
            // pending callback.
            if (!mInitStatus) {
                return;
            }

            HashMap<String, String> map = new HashMap<String, String>();
            String utteranceId = data;

            map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
            File tempFile = new File(mContext.getApplicationContext().getExternalCacheDir() + "/TTStoVideo/");
            if (!tempFile.exists()) {
                tempFile.mkdir();
            }
            // The file name is the text with spaces removed plus ".mp3", so "hello world" becomes
            // helloworld.mp3 and identical texts overwrite one file.
            String ttsVoiceName = data.replaceAll(" ", "");
            int status = mTextToSpeech.synthesizeToFile(data, map, tempFile + "/" + ttsVoiceName + ".mp3");
            // SUCCESS only means the synthesis request was queued, not that the file is finished.
            if (status == TextToSpeech.SUCCESS) {
                L.i("保存成功");
            } else {
                L.i("保存失败");
            }
        } catch (Exception e) {
            L.i("保存失败");
            e.printStackTrace();
        }

    }

    public void clear() {
        if (mTextToSpeech != null) {
            mTextToSpeech.shutdown();
            mTextToSpeech = null;
        }
        sAppTTSUtils = null;
    }

}
