package com.cyrevik.Abdulbasit;

import android.app.IntentService;
import android.content.Intent;

// Compile-only stub until issue 6.
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() { super("SetRingtoneService"); }

    @Override protected void onHandleIntent(Intent intent) {}
}
