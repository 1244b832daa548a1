/*
 * Forwards each utterance completion to the reader's onSpeakingCompleted; TtsInitListener installs
 * it only on devices below API level 15.
 */
package com.ralronia.drivingreaderfree.activity;

import android.speech.tts.TextToSpeech;

// Use the legacy API before API level 15
class TtsCompletedListener implements TextToSpeech.OnUtteranceCompletedListener {

    final TtsInitListener owner;

    TtsCompletedListener(TtsInitListener owner) {
        this.owner = owner;
    }

    @Override
    public void onUtteranceCompleted(String utteranceId) {
        owner.readerActivity.onSpeakingCompleted();
    }
}
