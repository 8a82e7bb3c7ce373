/*
 * Lists the recordings stored on the remote device and starts playback of a chosen one. On
 * creation it resets and reinitialises the PlayAty search state, binds the list view to an adapter
 * over mVideoList, and posts mSearchRunnable half a second later. That runnable reads every record
 * from the native search into display strings, refreshes the adapter and closes the search. The
 * search icon posts the same runnable again when connected. Tapping an entry checks the connection
 * and SD card, hands the entry's start and stop milliseconds to PlayAty and RemoteInter, and opens
 * PlayAty in playback mode.
 */
package com.synodex.drone.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.h264.drone.adapter.RemoteApt;
import com.h264.drone.adapter.RemoteItem;
import com.h264.drone.interfaces.RemoteInter;
import com.h264.drone.interfaces.RemoteVideo;
import com.h264.drone.interfaces.SDInfo;
import com.galnovik.multiple.cx32.R;

import java.util.ArrayList;
import java.util.List;

public class RemoteList extends Activity {
	private ImageView iv_back = null;
	private ImageView iv_search = null;
	
	/**
	 * Created with the activity on the main thread, so mSearchRunnable runs there and can update
	 * the adapter and show toasts directly.
	 */
	Handler mHandler = new Handler();
	/**
	 * Backing list shared with mAdapter; it is cleared and refilled in place, so the adapter keeps
	 * the same reference.
	 */
	private List<RemoteVideo> mVideoList = new ArrayList<RemoteVideo>();
	protected String Tag = "RemoteList";
	private int mSearchHandle = -1;
	protected int mStartYear, mStartMonth, mStartDay;
	protected int mStopYear, mStopMonth, mStopDay;
	private long mStartTime, mStopTime;
	private int mChanID, mRecType, mLockFlag;
	private long mDataSize;
	private ListView lv_video = null;
	private RemoteApt mAdapter = null;
	/**
	 * Display labels chosen by using the record's mRecType and mLockFlag values as indices.
	 */
	private static String[] strRecTypeArray = { "所有录像", "手动", "定时" };
	private static String[] strRecLockFArray = { "未锁", "锁定" };

	protected int typeSeldID, chanSeldID, lockFSeldID;

	private final byte FHNPEN_SDCardState_FOUND = 0x01; // 检测到该设备
	private final byte FHNPEN_SDCardState_LOADED = 0x02; // 设备加载成功(经过检测和加载,设备才可用)
	private final byte FHNPEN_SDCardState_NORMAL = 0x04;
	private final byte FHNPEN_SDCardState_FORMATING = 0x08;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.remoteaty);
		PlayAty.searchCleanup(); // 清楚搜索的信息
		PlayAty.searchInit(); // 进入搜索页面
		widget_init();
		// Posting after widget_init means mAdapter already exists when the runnable calls
		// notifyDataSetChanged.
		mHandler.postDelayed(mSearchRunnable, 500);
	}

	
	Runnable mSearchRunnable = new Runnable() {

		@Override
		public void run() {
			// A negative handle means the query failed, and no records are read.
			mSearchHandle = PlayAty.searchRecord(); // 获取搜索handle
			if (mSearchHandle >= 0) {
				Log.e(Tag, "mSearchHandle is " + mSearchHandle);

				// 由底层填充记录字段
				RemoteItem result = new RemoteItem();
				// Clearing first means a repeated search replaces the list instead of appending to
				// it.
				mVideoList.clear();
				// Reads records until searchNextRecord returns a negative value.
				while (PlayAty.searchNextRecord(result) >= 0) {

					RemoteVideo mRemoteVideo = new RemoteVideo();

					// Sizes under 1 MiB show in KB and larger ones in MB, with one decimal: 524288
					// bytes gives 512.0KB, and 3145728 gives 3.0MB.
					if (result.mDataSize < 1048576) { // 1024 * 1024
						mRemoteVideo.str_video_size = String.format("%.1fKB",
								(float) result.mDataSize / 1024);
					} else {
						mRemoteVideo.str_video_size = String.format("%.1fMB",
								(float) result.mDataSize / (1024 * 1024));
					}
					mRemoteVideo.str_start_time = PlayAty.timeConvert(result.mStartTime);
					mRemoteVideo.str_stop_time = PlayAty.timeConvert(result.mStopTime);
					mRemoteVideo.str_channel = String.valueOf(result.mChanID);
					// mRecType must be 0 to 2 and mLockFlag 0 or 1; any other value throws
					// ArrayIndexOutOfBoundsException.
					mRemoteVideo.str_rec_type = strRecTypeArray[result.mRecType];
					mRemoteVideo.str_lock_flag = strRecLockFArray[result.mLockFlag];
					// Raw millisecond times are kept as decimal strings so ItemClick can parse
					// them back with Long.parseLong.
					mRemoteVideo.str_start_ms = String.valueOf(result.mStartTime);
					mRemoteVideo.str_stop_ms = String.valueOf(result.mStopTime);
					mVideoList.add(mRemoteVideo);
				}
				mAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(RemoteList.this, "查询出错，请重试！", Toast.LENGTH_SHORT)
						.show();
			}
			// Runs on both branches, so the search is closed whether or not records were read.
			PlayAty.closeSearchRecord();
		}
	};

	private void widget_init() {
		iv_back = (ImageView) findViewById(R.id.iv_back_icon_remotelist);
		iv_search = (ImageView) findViewById(R.id.iv_search_icon_remotelist);
		lv_video = (ListView) findViewById(R.id.lv_remote_remoteaty);

		iv_back.setOnClickListener(new ClickListener());
		iv_search.setOnClickListener(new ClickListener());

		mAdapter = new RemoteApt(RemoteList.this, mVideoList);
		lv_video.setAdapter(mAdapter);
		lv_video.setOnItemClickListener(new ItemClick());
	}

    /**
     * Maps the SD card state bits to a code. It returns 0 when FOUND is clear and 1 when FOUND is
     * set but LOADED or NORMAL is clear. Every other outcome gives 2, including when getSDCardInfo
     * returns false. For example, 0x07 gives 2 and 0x01 gives 1.
     */
    private int isSDCardNormal() {
        SDInfo sdInfo = new SDInfo();
        if (PlayAty.getSDCardInfo(sdInfo)) {
            // 检查sd卡是否加载成功
            if ((sdInfo.state & FHNPEN_SDCardState_FOUND) > 0) {

                if ((sdInfo.state & FHNPEN_SDCardState_LOADED) <= 0
                        || (sdInfo.state & FHNPEN_SDCardState_NORMAL) <= 0) {
                    return 1; // 出错
                }

            } else {
                return 0;
            }
        } else {
            return 2;
        }
        return 2;
    }
	
	private class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_back_icon_remotelist:
				startIntent(PlayList.class);
				break;
			case R.id.iv_search_icon_remotelist:
				if (PlayAty.getConStatus() == false) {
					Toast.makeText(RemoteList.this,
							getString(R.string.discon_net_work),
							Toast.LENGTH_LONG).show();
				} else {
					// Posting the same runnable again reruns the whole query, which clears and
					// refills the list.
					mHandler.postDelayed(mSearchRunnable, 500);
				}
				break;
			}
		}
	}

	public void exit() {
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed finishes this activity; startIntent then also opens PlayList with a
		// slide transition.
		exit();
		startIntent(PlayList.class);
	}

	/**
	 * Cancels a search that is still pending so it cannot run after finish. It also clears the
	 * native search state, then opens cls with a slide-in transition.
	 */
	private void startIntent(Class<?> cls) {
		mHandler.removeCallbacks(mSearchRunnable);
		PlayAty.searchCleanup();
		finish();
		Intent intent = new Intent();
		intent.setClass(RemoteList.this, cls);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	private class ItemClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (PlayAty.getConStatus() == false) {
				Toast.makeText(RemoteList.this,
						getString(R.string.discon_net_work), Toast.LENGTH_LONG)
						.show();
			} else {
				// Results 0 and 1 block playback with a toast; only 2 goes on to play.
				int state = isSDCardNormal();
				if (state == 0)
                    Toast.makeText(RemoteList.this, "SD Card not exist!", Toast.LENGTH_LONG).show();
                 else if(state == 1)
                    Toast.makeText(RemoteList.this, getString(R.string.sd_card_error), Toast.LENGTH_LONG).show();
                 else{
                     // position indexes mVideoList directly because the adapter shows that list in
                     // the same order.
                     RemoteVideo mVideo = mVideoList.get(position);
                     long startTime = Long.parseLong(mVideo.str_start_ms);
                     RemoteInter.PBStartTime = startTime;
                     long stopTime = Long.parseLong(mVideo.str_stop_ms);
                     RemoteInter.PBStopTime = stopTime;
                     Log.e(Tag, "start  " + startTime + "stop " + stopTime);
                     // The times are set both on the RemoteInter statics and through setRemoteTime
                     // before PlayAty starts.
                     PlayAty.setRemoteTime(startTime, stopTime);
                     // A playType of 1 makes SDLMain call PlayAty.startPreview(1) rather than
                     // startPreview(0).
                     PlayAty.playType = 1;
                     Intent intent = new Intent(RemoteList.this, PlayAty.class);
                     startActivity(intent);
                 }
			}
		}
	}
}
