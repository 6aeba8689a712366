/*
 * Receives broadcasts without acting on them and exposes a fixed request code for other code to
 * use.
 */
package com.renvalor.AccessC19.pelnoZa.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Alarm extends BroadcastReceiver
{
    public static final int REQUEST_CODE = 1234567;
    @Override
    public void onReceive(Context context, Intent intent) {
    }



}
