/*
 * Debug screen that shows the tv_activity text view and, for its whole lifetime, has an
 * ActivityLogReceiver registered on the app's local broadcast bus for the user-activity action;
 * the receiver is constructed with this activity.
 */
package com.ralronia.drivingreaderfree.activity;

import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.ralronia.drivingreaderfree.R;

/*
 * For testing only
 */
public class ActivityLogActivity extends AppCompatActivity {

    TextView activityText;
    private ActivityLogReceiver userActivityReceiver;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_log);
        
        activityText = (TextView)findViewById(R.id.tv_activity);
        
        // Registered in onCreate and removed in onDestroy with the same instance;
        // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
        userActivityReceiver = new ActivityLogReceiver(this);
        IntentFilter filter = new IntentFilter("com.ralronia.drivingreaderfree.receiver.UserActivityReceiver.ACTION");
        LocalBroadcastManager.getInstance(this).registerReceiver(userActivityReceiver, filter);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userActivityReceiver);
    }

}
