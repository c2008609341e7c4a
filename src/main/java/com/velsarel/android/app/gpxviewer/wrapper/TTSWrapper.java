package com.velsarel.android.app.gpxviewer.wrapper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.util.Locale;

/**
 * Owns one TextToSpeech engine; init is a no-op until deinit clears it.
 */
public class TTSWrapper {

    private TextToSpeech mTTS = null;

    //The utteranceId passed to TextToSpeech for voice notifications
    private static final String TEXT_TO_SPEECH_UTTERANCEID_VOICE_NOTIFICATION = "TEXT_TO_SPEECH_UTTERANCEID_VOICE_NOTIFICATION";

    private boolean mCheckDataCalled = false;

    public void init(Activity activity, boolean showDialog) {
        if (mTTS == null) {
            //Initialize the TextToSpeech class we will use for voice notification
            mTTS = new TextToSpeech(activity, null);
            //Set the voice language to the app locale
            mTTS.setLanguage(AppSettings.getInstance().getLocale());

            // Always true for an Activity parameter, so the data check runs on every first init.
            if (activity instanceof Activity) {
                checkData(activity, showDialog);
            }
        }
    }

    public void init(Context context) {
        if (mTTS == null) {
            //Initialize the TextToSpeech class we will use for voice notification
            mTTS = new TextToSpeech(context, null);
            //Set the voice language to the app locale
            mTTS.setLanguage(AppSettings.getInstance().getLocale());
        }
    }

    public void deinit() {
        if (mTTS != null) {
            //Stop what the TextToSpeech class is doing and shutdown.
            mTTS.stop();
            mTTS.shutdown();

            mTTS = null;
        }
    }

    /**
     * Runs at most once per wrapper, even if the check activity could not be started, and even
     * after deinit.
     */
    public void checkData(Activity activity, boolean showDialog) {
        if (!mCheckDataCalled) {
            //Check whether the TextToSpeech data exists, the result is handled in onActivityResult
            try {
                Intent checkIntent = new Intent();
                checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                // AppState.REQUEST_CODE_CHECK_TTS_DATA must match the request code checked in
                // onActivityResult.
                activity.startActivityForResult(checkIntent, AppState.REQUEST_CODE_CHECK_TTS_DATA);
            }
            catch (ActivityNotFoundException e) {
                // A missing check activity is reported only when asked; otherwise it is silent.
                if (showDialog) {
                    Dialog.showOkDialog(activity, R.string.dialog_tts_not_available);
                }
            }

            mCheckDataCalled = true;
        }
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        //Result of the TextToSpeech data check started in checkData
        if (requestCode == AppState.REQUEST_CODE_CHECK_TTS_DATA) {
            //If data is unavailable, then open the Intent to install it onto the device
            if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                try {
                    Intent installIntent = new Intent();
                    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    activity.startActivity(installIntent);
                } catch (ActivityNotFoundException ignored) { }
            }
        }
    }

    public int isLanguageAvailable(Locale locale) {
        if (mTTS != null) {
            return mTTS.isLanguageAvailable(locale);
        } else {
            // Integer.MIN_VALUE means no engine. It is below every TextToSpeech language status
            // code.
            return Integer.MIN_VALUE;
        }
    }

    public void speak(Context context, String text) {
        if (mTTS != null && !Util.isVolumeMuted(context)) {
            //Skip the voice notification if blank
            if (text.equals("")) {
                return;
            }

            Voice currentVoice = mTTS.getVoice();
            Locale currentVoiceLocale = currentVoice != null ? currentVoice.getLocale() : null;

            // Sets the language again if the voice changed or the app locale changed since init.
            if (currentVoiceLocale == null || !currentVoiceLocale.equals(AppSettings.getInstance().getLocale())) {
                mTTS.setLanguage(AppSettings.getInstance().getLocale());
            }

            // QUEUE_FLUSH drops any notification still being spoken, so only the latest is heard.
            mTTS.speak(text, TextToSpeech.QUEUE_FLUSH, null, TEXT_TO_SPEECH_UTTERANCEID_VOICE_NOTIFICATION);
        }
    }

}
