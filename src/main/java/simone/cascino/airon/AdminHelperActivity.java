/*
 * Asks the user to make AdminReceiver a device administrator through the system add-admin screen,
 * then saves whether that succeeded as a boolean preference and closes. onCreate starts the
 * request, and onActivityResult stores the outcome for request code 10 before finishing.
 */
package simone.cascino.airon;

import adrt.ADRTLogCatReader;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import simone.cascino.airon.remote.AdminReceiver;
import simone.cascino.airon.util.MyData;

public class AdminHelperActivity extends AppCompatActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin_helper);
		
		// A recreated activity, for example after rotation, skips this so the system screen is not
		// opened a second time while the first request is still pending.
		if (savedInstanceState == null)
		{
			ComponentName name = new ComponentName(this, AdminReceiver.class);
			
			Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, name);
			
			intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.expl_admin));
			
			startActivityForResult(intent, 10);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 10)
		{
			// Any other result, including the user backing out, stores false.
			if (resultCode == RESULT_OK)
			{
				MyData.saveBoolean(this, "airon_turn_off_widget", true);
			}
			else
			{
				MyData.saveBoolean(this, "airon_turn_off_widget", false);
			}
		}
		// This runs for every request code, so the activity closes once any result arrives.
		finish();
	}
}
