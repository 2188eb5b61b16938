package com.lorvirio.speakingclock;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Says the current hour and minute through TextToSpeech. Asked before the engine has started, it
 * speaks as soon as the engine reports success.
 */
public class TimeSpeaker implements TextToSpeech.OnInitListener {

    private final TextToSpeech textToSpeech;

    private boolean ready;

    private boolean pending;

    public TimeSpeaker(Context context) {
        textToSpeech = new TextToSpeech(context, this);
    }

    @Override
    public void onInit(int status) {
        ready = status == TextToSpeech.SUCCESS;
        if (ready && pending) {
            speakTime();
        }
    }

    public void speakTime() {
        if (!ready) {
            pending = true;
            return;
        }
        pending = false;
        CurrentTime time = new CurrentTime();
        String text = String.format(Locale.US, "%d:%02d", time.getHour(), time.getMinute());
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
    }

    public boolean isSpeaking() {
        return textToSpeech.isSpeaking();
    }
}
