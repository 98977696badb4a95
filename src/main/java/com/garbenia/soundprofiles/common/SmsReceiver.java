/*
 * Handles an incoming SMS broadcast: it takes the sender of the first message part and saves the
 * current notification volume before muting that stream. It then raises MyApp.smsIsProcessing and
 * passes the number, the value 30 and the saved volume to Helper.processIncomingSmsMms.
 */
package com.garbenia.soundprofiles.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Telephony;

/**
 * Receives incoming SMS. The notification stream is muted so the system sound stays quiet, and
 * Helper.processIncomingSmsMms plays the caller's or the profile's SMS sound at the notification
 * volume read here; AlarmReceiver -555 resets it after 30 s.
 */
public class SmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the first PDU's address is read, which is enough because all parts of a split
		// message share one sender.
		String number = Telephony.Sms.Intents.getMessagesFromIntent(intent)[0].getOriginatingAddress();
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int currentSmsVol = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		am.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
		MyApp.smsIsProcessing = true;
		Helper.processIncomingSmsMms(context, number, 30, currentSmsVol);
	}
}
