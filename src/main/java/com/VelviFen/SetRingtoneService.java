package com.VelviFen;

import android.content.Intent;

public class SetRingtoneService extends android.app.IntentService {
    // supertype obligations
    public SetRingtoneService() { super("SetRingtoneService"); }
    protected void onHandleIntent(Intent intent) {}
}
