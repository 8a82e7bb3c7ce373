/*
 * Full-screen viewer that pages through the image paths handed over in the intent, starting at the
 * given index, with buttons to rotate, delete or leave. Each path becomes a Photos entry with
 * angle 0. m_photo_list and m_list_photo stay parallel and are indexed by the gallery's selected
 * position. The activity also watches the gallery's touches for a two-finger pinch that resizes
 * the selected view. The zoom state resets whenever another picture is selected. A delete removes
 * the file from disk, and the screen closes once the last picture is gone.
 */
package com.synodex.drone.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import com.h264.photo.gallery.Gallerys;
import com.h264.photo.gallery.ImageAdapter;
import com.h264.photo.gallery.Photos;
import com.galnovik.multiple.cx32.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoPlayer extends Activity implements View.OnTouchListener
{
	private Gallerys m_player_gallery;  
	private ImageView m_player_rotate = null;
	private ImageView m_player_delete = null;
	private ImageView m_player_back = null;
    private ImageAdapter m_gallery_adapter = null;
  //屏幕属性区，宽、高
  	public static int screenWidth;
  	public static int screenHeight;
    public String Tag = "Main";
	private List<String> m_photo_list = new ArrayList<String>();
	private List<Photos> m_list_photo = new ArrayList<Photos>();
	private int cur_index = 0;
	private boolean is_landscape = true;
	//两个触点距离  
	  float beforeLenght =0.0f;  
	  /**
	   * beforeLenght is the finger spacing at the last applied zoom step, and afterLenght is the
	   * spacing at the current move. isScale is true only while a two-finger gesture that started
	   * more than 5 px apart is active.
	   */
	  float afterLenght =0.0f;  
	  boolean isScale = false;
	  float currentScale =1.0f;//当前缩放比例  
	  
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photoplayer);
		widget_init();
	}
	private void widget_init()
	{
		Intent intent = getIntent();
		m_photo_list = intent.getStringArrayListExtra("m_filelist_photolist");
		// Without the extra, the viewer starts at the first picture.
		cur_index = intent.getIntExtra("m_filelist_cur", 0);
		Log.e(Tag, "m_photo_list size " + m_photo_list.size());
		m_player_gallery = (Gallerys) findViewById(R.id.gallery_photoplayer_usbcamera);
		m_player_gallery.setVerticalFadingEdgeEnabled(false);
		m_player_gallery.setHorizontalFadingEdgeEnabled(false);
		//把文件的路径加入list
		for(int i=0;i<m_photo_list.size();i++)
		{
			Photos m_photo = new Photos(m_photo_list.get(i), 0);
			m_list_photo.add(m_photo);
		}
		m_gallery_adapter = new ImageAdapter(PhotoPlayer.this,m_list_photo);
		m_player_gallery.setAdapter(m_gallery_adapter);
		screenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();//屏幕宽度
		screenHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();//屏幕高度
		// Jumps straight to the picture tapped in the list.
		m_player_gallery.setSelection(cur_index, true);
		m_player_gallery.setOnItemSelectedListener(new GalleryChangeListener());
		m_player_gallery.setOnTouchListener(this);
		
		m_player_back = (ImageView) findViewById(R.id.return_photoplay_usbcamera);
		m_player_delete = (ImageView) findViewById(R.id.delete_photoplay_usbcamera);
		m_player_rotate = (ImageView) findViewById(R.id.rotate_photoplay_usbcamera);
		m_player_back.setOnClickListener(new ClickListener());
		m_player_delete.setOnClickListener(new ClickListener());
		m_player_rotate.setOnClickListener(new ClickListener());
		m_gallery_adapter.notifyDataSetChanged();  
	}
	
	
	
	private class ClickListener implements android.view.View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			switch (v.getId()) 
			{
			case R.id.rotate_photoplay_usbcamera:
			{
				int pos = m_player_gallery.getSelectedItemPosition();
				// Rotation toggles between 0 and 90 degrees; any angle other than 0 becomes 0.
				if(m_list_photo.get(pos).angle==0)
				{
					m_list_photo.get(pos).angle = 90;
				}
				else
				{
					m_list_photo.get(pos).angle = 0;
				}
				m_gallery_adapter.notifyDataSetChanged(); 
			}
			break;
			case R.id.delete_photoplay_usbcamera:
			{
				int position = m_player_gallery.getSelectedItemPosition();
				// The same position is removed from both lists before the file is deleted, so the
				// adapter and the path list stay aligned.
				m_list_photo.remove(position);
				String path = m_photo_list.get(position);
				m_photo_list.remove(position);
				File file =new File(path);
				if (file.exists())
				{
					file.delete();
				}
				// With no pictures left the viewer closes; otherwise the gallery redraws without
				// the removed entry.
				if(m_list_photo.size()==0)
				{
					Toast.makeText(PhotoPlayer.this, "No Photo File!", Toast.LENGTH_LONG).show();
					PhotoPlayer.this.finish(); 
				}
				else
				{
					m_gallery_adapter.notifyDataSetChanged();
				}
			}
			break;
			case R.id.return_photoplay_usbcamera:
			{
				PhotoPlayer.this.finish(); 
			}
			break;
			default:
			break;
			}
		}
	}
	private class GalleryChangeListener implements AdapterView.OnItemSelectedListener
    {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
        {
        	// A newly selected picture starts unzoomed, and any half-finished pinch is dropped so
        	// spacing values from the previous view do not carry over.
        	currentScale =1.0f;//当前缩放比例  
        	isScale = false;
        	beforeLenght =0.0f;  
        	afterLenght =0.0f;  
        	Log.e(Tag, "Change Page");
        }  
        public void onNothingSelected(AdapterView<?> parent) 
        { 
        }  
    }  
	
	/* (non-Javadoc)  
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)  
	 * 根据两个点的距离变换图片的大小  
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{  
		boolean isRet =true;  
		// ACTION_MASK strips the pointer index bits, so second-finger down and up events match
		// their constants.
		switch (event.getAction() & MotionEvent.ACTION_MASK) 
		{  
			//当有两个点被按住时  
			case MotionEvent.ACTION_POINTER_DOWN:  
				//获取两个触点间的距离  
				beforeLenght = spacing(event);  
				//若距离大于5f，则认为此事件为图片的缩放操作  
				if(beforeLenght> 5f)
				{  
					isScale =true;  
				}  
				break;  
			case MotionEvent.ACTION_MOVE:  
				//若图片处于放大模式  
				if(isScale)
				{  
					afterLenght = spacing(event);  
					//获取当前两触点间的距离  
					if(afterLenght < 5f)
					{
						// When the fingers are nearly together, handling stops without consuming
						// the event.
						return false;
					}
					float gapLenght = afterLenght - beforeLenght;  
					//距离没有变化的时候,不操作
					if(gapLenght == 0)
					{  
						return false;
					}  
					//若大于5f则认为需要去放大
					if(Math.abs(gapLenght) > 5f)
					{  
						// Each 640 px of spacing change adds 1.0 to the scale. For example,
						// fingers moving from 200 to 264 px apart give 64/640 = 0.1, which takes
						// the scale from 1.0 to 1.1 and the view from 640 by 480 to 704 by 528.
						float scaleRate = gapLenght / 640;
						Animation myAnimation_Scale = new ScaleAnimation(currentScale, (currentScale + scaleRate),currentScale,(currentScale + scaleRate), Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);  
						myAnimation_Scale.setDuration(100);
						myAnimation_Scale.setFillAfter(true);  
						myAnimation_Scale.setFillEnabled(true);  
						currentScale +=scaleRate;  
						m_player_gallery.getSelectedView().setLayoutParams(new Gallery.LayoutParams((int)(640*currentScale), (int)(480*currentScale))); 
						Log.e(Tag, "Change Page");
						// The baseline moves only when a step is applied, so moves of 5 px or less
						// add up until they pass the threshold.
						beforeLenght = afterLenght;  
					}  
					// While zooming, every move returns true, which consumes it so the gallery
					// does not scroll.
					return isRet;
				}  
				break;  
			//有手指离开屏幕，但屏幕还有触点(手指)    
			case MotionEvent.ACTION_POINTER_UP:  
				isScale =false;  
				break;  
		}  
		// Other events return false, so the gallery still handles swipes and taps.
		return false;  
	} 
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Closes the viewer after the default back handling.
		finish();
	}
  //计算两指间的距离  
	private float spacing(MotionEvent event)
	{  
		// Reads pointers 0 and 1, so it must only be called while at least two fingers are down.
		float x = event.getX(0) - event.getX(1);  
		float y = event.getY(0) - event.getY(1);  
		return FloatMath.sqrt(x * x + y * y);
	}
}
