/*
 * Calls PlayAty.startPreview with 0 when playType is 0, and with 1 otherwise.
 */
package com.synodex.drone.main;

class SDLMain implements Runnable {
	public void run() {
		if (PlayAty.playType == 0) {
			PlayAty.startPreview(0);
		} else {
			PlayAty.startPreview(1);
		}

	}
}
