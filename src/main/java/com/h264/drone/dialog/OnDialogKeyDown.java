/*
 * Callbacks ConnDlg uses for its two buttons and back press.
 */
package com.h264.drone.dialog;

public interface OnDialogKeyDown {
	
	void OnDialogOKDown();
	
	void OnDialogCancelDown();
	
	void OnDialogDismissDown();

}
