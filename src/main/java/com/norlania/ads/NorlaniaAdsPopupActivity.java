/*
 * Popup for the stored ad: picks a layout from the shared instance's mode, fills the text from the
 * cache and the banner from the cached image file, and routes both buttons back to the instance
 * before closing. All keys except volume up and down are consumed.
 */
package com.norlania.ads;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlania.DoodleFit.R;

import java.io.DataInputStream;
import java.io.FileInputStream;

public class NorlaniaAdsPopupActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
			super.onCreate(savedInstanceState);
			
			switch(NorlaniaAds.getInstance().getMode()) {
			
				case NorlaniaAds.MODE_LORES:
					setContentView(R.layout.glads_popup_low_layout);
				break;
				case NorlaniaAds.MODE_NORMALRES:
					setContentView(R.layout.glads_popup_normal_layout);
				break;

				case NorlaniaAds.MODE_HIRES:
					setContentView(R.layout.glads_popup_hi_layout);
				break;
			
				default:
					// Any other mode leaves the activity with no content view.
					return;
			}

			// set text
			TextView text = (TextView)findViewById(R.id.gamelionadspopup_text);
			text.setText(NorlaniaAds.getInstance().getCache().getString("NorlaniaAdsText", ""));

			// set buttons listeners
			Button buttonGetIt = (Button)findViewById(R.id.gamelionadspopup_getit);
			
			buttonGetIt.setOnClickListener(new View.OnClickListener() {
	  			public void onClick(View v) {
	    
	  				 NorlaniaAds.getInstance().onButtonGetIt();
	  				 NorlaniaAdsPopupActivity.this.finish();
	    		}
	  		});
			
			Button buttonSkip = (Button)findViewById(R.id.gamelionadspopup_skip);
			
			buttonSkip.setOnClickListener(new View.OnClickListener() {
	  			public void onClick(View v) {
	    
	     			NorlaniaAds.getInstance().onButtonSkip();
	     			NorlaniaAdsPopupActivity.this.finish();
	    		}
	  		});

			// load image
			ImageView image = (ImageView)findViewById(R.id.gamelionadspopup_banner);
			
			// A missing or unreadable image file is ignored and the banner keeps its layout
			// default.
			try {
				
				FileInputStream fis = openFileInput(NorlaniaAds.CACHE_IMAGE_FILENAME);
			
				DataInputStream in = new DataInputStream(fis);
				// available() is taken as the whole file length, which readFully then fills.
				byte[] byteBuffer = new byte[in.available()]; 
				in.readFully(byteBuffer);
				in.close();
			
				BitmapFactory.Options options = new BitmapFactory.Options();
			
				image.setImageBitmap(BitmapFactory.decodeByteArray(byteBuffer, 0, byteBuffer.length, options));

			}catch(Exception e)
			{
			}
	}

	// keyboard
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true for every non-volume key consumes it, including Back, so the popup closes
        // only through its buttons.
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            return super.onKeyDown(keyCode, event);
        }
        
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key releases are handled the same way, so volume keys still work.
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            return super.onKeyUp(keyCode, event);
        }
        
        return true;
    }
}
