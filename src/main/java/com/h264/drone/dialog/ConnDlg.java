/*
 * Shows a two-button dialog whose title and button labels come from the constructor, sizes it to a
 * fraction of the screen, and reports the user's choice to a listener. The constructor sets the
 * content view before widget_init looks the views up, because findViewById needs the inflated
 * layout. The registered OnDialogKeyDown gets an OK call from the first button, a cancel call from
 * the second, and a dismiss call after a back press.
 */
package com.h264.drone.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.galnovik.multiple.cx32.R;

public class ConnDlg extends Dialog{
	
	private TextView tv_goto_wifi = null , tv_goto_play = null ,tv_title = null;
	private OnDialogKeyDown onDialogKeyDown = null;
	private int screen_height , screen_width;
	private String title = "" , button1 = "" , button2 = "";
	
	public ConnDlg(Context context, int theme ,String title ,String button1 , String button2) {
		super(context, theme);
		setContentView(R.layout.conndlg);
		this.title = title;
		this.button1 = button1;
		this.button2 = button2;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screen_height = dm.heightPixels;
		screen_width = dm.widthPixels;
		Window dialogReceive = getWindow();
		dialogReceive.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		WindowManager.LayoutParams lp = dialogReceive.getAttributes();
		
		// size the dialog relative to a 960x640 reference screen
		lp.width  = screen_width * 480 / 960;
		// On a 1920x1080 display the width comes to 960 and the height to 1080*200/640 = 337.
		// Multiplying before the integer division keeps the rounding loss small.
		lp.height = screen_height * 200 / 640;
		dialogReceive.setAttributes(lp);
		widget_init();
	}
	
	/**
	 * Set a listener before the dialog can be used, because each button handler and onBackPressed
	 * calls it directly.
	 */
	public void setOnDialogKeyDown(OnDialogKeyDown onDialogKeyDown){
		this.onDialogKeyDown = onDialogKeyDown;
	}
	
	private void widget_init(){
		tv_title = (TextView) findViewById(R.id.tv_title_connect_dialog);
		tv_goto_play = (TextView) findViewById(R.id.tv_goto_play_dialog);
		tv_goto_wifi = (TextView) findViewById(R.id.tv_goto_wifi_dialog);
		tv_goto_play.setOnClickListener(new ClickListener());
		tv_goto_wifi.setOnClickListener(new ClickListener());
		tv_title.setText(title);
		// button2 labels the play view, which maps to cancel. button1 labels the wifi view, which
		// maps to OK.
		tv_goto_play.setText(button2);
		tv_goto_wifi.setText(button1);
	}
	
	private class ClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_goto_wifi_dialog:
				onDialogKeyDown.OnDialogOKDown();
				break;
			case R.id.tv_goto_play_dialog:
				onDialogKeyDown.OnDialogCancelDown();
			default:
				break;
			}
			
		}
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		onDialogKeyDown.OnDialogDismissDown();
	}

}
