/*
 * Utterance callbacks for API level 15 and up: the start of an utterance resets the reader's stop
 * button, and its end calls onSpeakingCompleted.
 */
package com.ralronia.drivingreaderfree.activity;

import android.speech.tts.UtteranceProgressListener;

// Use the new API on API level 15 and above
class TtsProgressListener extends UtteranceProgressListener {

    final TtsInitListener owner;

    TtsProgressListener(TtsInitListener owner) {
        this.owner = owner;
    }

    @Override
    public void onDone(String utteranceId) {
        owner.readerActivity.onSpeakingCompleted();
    }

    @Override
    public void onError(String utteranceId) {
    }

    @Override
    public void onStart(String utteranceId) {
        owner.readerActivity.resetStopButton();
    }
}
