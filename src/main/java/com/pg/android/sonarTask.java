/*
 * Runs a background loop that sounds short tones while Globals.m_bSonarTone is true, pacing them
 * by Globals.m_fActDistance. It sets Globals.m_bSonarToneTaskRunning to true on entry and back to
 * false on normal exit or on an exception, so other code can tell whether the loop is live. The
 * loop ends only when other code clears m_bSonarTone; the Context arguments are not read, because
 * the audio service comes from Globals.context.
 */
package com.pg.android;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;

public class sonarTask extends AsyncTask<Context, String, String> {

    // Beeps while sonar is on; the pause between beeps grows with the current distance
    @Override
    protected String doInBackground(Context... params) {

        try {
            Globals.m_bSonarToneTaskRunning = true;
            AudioManager audioManager = (AudioManager)Globals.context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_NORMAL);

            ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
            while (Globals.m_bSonarTone) {
                // With no positive distance the loop idles for 3 s before rechecking the flag, so
                // clearing m_bSonarTone can take up to 3 s to end the loop.
                if (Globals.m_fActDistance > 0.0) {

                    // Each beep lasts about 100 ms before the pause.
                    toneG.startTone(ToneGenerator.TONE_DTMF_D);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    toneG.stopTone();
                    try {
                        // The distance is checked again because another thread may have changed it
                        // during the beep; the pause is distance times 100 ms, so 2.5 gives 250
                        // ms.
                        if (Globals.m_fActDistance > 0.0) {
                            Thread.sleep((int) (Globals.m_fActDistance*100.0));
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The generator is released only on the normal exit path.
            toneG.release();
            Globals.m_bSonarToneTaskRunning = false;
        }catch(Exception e){
            Globals.m_bSonarToneTaskRunning = false;
            e.printStackTrace();
            Globals.log("Sonartask " + e.getLocalizedMessage());
        }
      return null;
    }

}
