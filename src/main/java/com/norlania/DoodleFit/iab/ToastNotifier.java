/*
 * Builds a long, vertically centred toast from the toast_layout view, showing the app icon and a
 * message that native code supplies for the notification's ordinal. create must be called before
 * show, because show uses the toast that create stores. InAppBillingWrapper calls them in that
 * order on the UI thread.
 */
package com.norlania.DoodleFit.iab;

import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norlania.DoodleFit.DoodleFitActivity;
import com.norlania.DoodleFit.R;

public class ToastNotifier
{
	/**
	 * Native code looks up its message by these ordinals, so the order must match it.
	 */
	public enum ToastNotifications
	{
		TN_PURCHASE_SUCCESSFUL,
		TN_PURCHASE_CANCELLED,
		TN_PURCHASE_FAILED,
		TN_RESTORE_SUCCESSFUL,
		TN_RESTORE_FAILED,
		TN_BILLING_NOT_SUPPORTED,
		TN_ITEM_RESTORED,
	}

	private Toast t;
	
	public void create(ToastNotifications id)
	{
		Log.v(InAppBillingWrapper.TAG, "toast notifier");
		LayoutInflater inflater = DoodleFitActivity.instance().getLayoutInflater();
		
		View layout = inflater.inflate(R.layout.toast_layout, null);
		
		ImageView image = (ImageView) layout.findViewById(R.id.image);
		image.setImageResource(R.drawable.icon);
		
		TextView text = (TextView) layout.findViewById(R.id.text);
		String nativeNotification = nativeGetIABNotification(id.ordinal());
		text.setText(nativeNotification);

		t = new Toast(DoodleFitActivity.instance());
		t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		t.setDuration(Toast.LENGTH_LONG);
		t.setView(layout);
	}
	
	public void show()
	{		
		t.show();
	}
	
	private static native String nativeGetIABNotification(int notificationIndex);
}
