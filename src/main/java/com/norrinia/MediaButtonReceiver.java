package com.norrinia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Relays headset and lock-screen media buttons to the player service.
 */
public class MediaButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) return;
        KeyEvent ev = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only the first key-down counts, so a held or released button acts once.
        if (ev == null || ev.getAction() != KeyEvent.ACTION_DOWN || ev.getRepeatCount() > 0) return;
        String action;
        switch (ev.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            // A single-button headset hook acts as play/pause.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: action = PlayerService.A_TOGGLE; break;
            case KeyEvent.KEYCODE_MEDIA_STOP:       action = PlayerService.A_PAUSE; break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: action = PlayerService.A_FWD; break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:     action = PlayerService.A_BACK; break;
            default: return;
        }
        // Without a running player only toggle may start one, and only with an
        // episode to resume; otherwise the event is left for others.
        if (PlayerService.get() == null && (!PlayerService.A_TOGGLE.equals(action)
                || Prefs.get(ctx).lastEpisode() == null)) return;
        PlayerService.send(ctx, action);
        // Stops lower-priority receivers; aborting is valid only for an ordered broadcast.
        if (isOrderedBroadcast()) abortBroadcast();
    }
}
