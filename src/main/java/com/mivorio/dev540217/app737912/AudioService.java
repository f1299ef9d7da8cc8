package com.mivorio.dev540217.app737912;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The shared playback service. It holds only the player states a playlist records so far.
 */
public class AudioService extends Service {
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
