/*
 * Plays a looping alert sound at full volume on request, and stops it on request or when the
 * service is destroyed; binding returns a LocalBinder that declares no members.
 */
package com.drarano.mydlink.service;

import res.RawIds;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

public class AudioService extends Service {
    private MediaPlayer player;
    private boolean enabled = true;

    /**
     * Creates a new player on every call and returns false if any step throws, for example when
     * MediaPlayer.create cannot load the resource and returns null.
     */
    public boolean startSound() {
        boolean z;
        try {
            this.player = MediaPlayer.create(this, RawIds.alert);
            this.player.setLooping(true);
            this.player.setVolume(1.0f, 1.0f);
            this.player.start();
            z = true;
        } catch (Exception e) {
            e.printStackTrace();
            z = false;
        }
        return z;
    }

    public void stopSound() {
        try {
            if (this.player != null) {
                this.player.stop();
                this.player.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        stopSound();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent i, int f, int id) {
        // Returns 1, which is Service.START_STICKY, so the system may recreate the service after
        // killing it.
        return 1;
    }

    public final class LocalBinder extends Binder {
    }
}
