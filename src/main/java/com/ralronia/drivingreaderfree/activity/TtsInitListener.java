/*
 * Finishes text-to-speech setup for the reader: it records the init status on the activity, on
 * success installs an utterance listener suited to the device's API level, logs the outcome as a
 * TTS_Engine_Init event and releases ttsReady. Code waiting on ttsReady can then read ttsStatus to
 * learn whether the engine can be used.
 */
package com.ralronia.drivingreaderfree.activity;

import android.os.Build;
import android.speech.tts.TextToSpeech;

import com.flurry.android.FlurryAgent;
import com.ralronia.drivingreaderfree.logging.AppLog;

import java.util.HashMap;

// Listener is called after the TTS engine was initialized
class TtsInitListener implements TextToSpeech.OnInitListener {
    final HashMap<String, String> params;
    final ReaderActivity readerActivity;

    TtsInitListener(ReaderActivity activity, HashMap<String, String> params) {
        this.readerActivity = activity;
        this.params = params;
    }

    @Override
    public void onInit(int status) {

        // Store the OnInit status first
        this.readerActivity.ttsStatus = status;

        if (status == TextToSpeech.ERROR) {
            AppLog.debug("Error init engine");
            params.put("engine_init", "error");
        } else {
            AppLog.debug("init complete");
            params.put("engine_init", "success");

            // ICE_CREAM_SANDWICH_MR1 is API level 15; from there TtsProgressListener is used,
            // below it TtsCompletedListener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                // use UtteranceProgressListener
                int set = readerActivity.tts.setOnUtteranceProgressListener(new TtsProgressListener(this));
                AppLog.debug("set utteranceprogress listener success: " + (set == TextToSpeech.SUCCESS));
            } else {
                // use UtteranceCompletedListener
                int set = readerActivity.tts.setOnUtteranceCompletedListener(new TtsCompletedListener(this));
                AppLog.debug("set utterancecompleted listener success: " + (set == TextToSpeech.SUCCESS));
            }
        }
        // The event is logged as timed and ended right away, so its recorded duration is close to
        // zero.
        FlurryAgent.logEvent("TTS_Engine_Init", params, true);
        FlurryAgent.endTimedEvent("TTS_Engine_Init");

        // Make sure the latch is triggered regardless of engine status
        this.readerActivity.ttsReady.countDown();
    }
}
