/*
 * Shows the image files of the app's photo directory in a grid, confirms and performs deletes, and
 * opens PhotoPlayer at a tapped picture. Each onResume rescans the directory into two parallel
 * lists: the File list the grid adapter draws, and the path list sent to the viewer. Both lists
 * are indexed by grid position, so they must keep the same length and order. A delete runs from
 * the adapter's callback through a confirmation dialog to the disk and both lists. Back finishes
 * this screen and starts PlayList.
 */
package com.synodex.drone.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.h264.drone.adapter.PicAdapter;
import com.h264.drone.app.Path;
import com.h264.drone.dialog.ConnDlg;
import com.h264.drone.dialog.OnDialogKeyDown;
import com.galnovik.multiple.cx32.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class PhotoList extends Activity 
{
	
	private ConnDlg mDelDlg = null;
	private ImageView iv_back = null;
	private GridView mGridView = null;
	
	/**
	 * The adapter is given this same list object, so it is cleared and refilled in place rather
	 * than replaced.
	 */
	private List<File> photo = new ArrayList<File>();
	private String Tag = "PhotoList";
	private Path mPath = null;
	private PicAdapter mAdapter = null;
	private int screen_width = 0;
	private int screen_height = 0;
	
	/**
	 * Paths of the entries in photo, at the same indices; the whole list is sent to PhotoPlayer.
	 */
	private List<String> mPathList = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photolist);
		DisplayMetrics dmMetrics = getResources().getDisplayMetrics();
		screen_width = dmMetrics.widthPixels;
		screen_height = dmMetrics.heightPixels;
		mPath = new Path(this);
		
		// onResume fills the list that widget_init hands to the adapter.
		widget_init();
	}
	
	
	
	
	/**
	 * Called by the adapter when an item's delete is requested; it only opens the confirmation,
	 * and nothing is removed yet.
	 */
	private PicAdapter.OnFileDelete onFileDelete = new PicAdapter.OnFileDelete() 
	{
		@Override
		public void onFileDelete(int postion) 
		{
			showCon(postion);
		}
	};
	
	/**
	 * 控件的初始化
	 */
	private void widget_init() 
	{
		iv_back = (ImageView) findViewById(R.id.iv_back_icon_photolist);
		mGridView = (GridView) findViewById(R.id.v_grid_photolist);
		mAdapter = new PicAdapter(this, photo, onFileDelete, 0);
		mGridView.setAdapter(mAdapter);
		// Spacing scales with screen height at 50 px per 640: a 1280-pixel-high screen gives
		// 1280*50/640 = 100 px, and integer division drops any fraction.
		mGridView.setVerticalSpacing(screen_height * 50 / 640);
		mGridView.setOnItemClickListener(new ItemClick());
		iv_back.setOnClickListener(new Clicklistener());
		
	}
	private void showCon(final int index)
	{
		// A new dialog is built only when none is showing, so repeated taps do not stack dialogs;
		// each dialog captures its own index.
		if (mDelDlg == null || !mDelDlg.isShowing()) 
		{
			mDelDlg = new ConnDlg(PhotoList.this, R.style.dialog, "Delete File?", "Cancel", "Confirm");
			mDelDlg.setCanceledOnTouchOutside(false);
			mDelDlg.setOnDialogKeyDown(new OnDialogKeyDown() 
			{
				@Override
				public void OnDialogOKDown() 
				{
					mDelDlg.dismiss();
				}

				// This callback, not OnDialogOKDown, is the one that deletes the file and drops
				// the entry.
				@Override
				public void OnDialogCancelDown() 
				{
					mDelDlg.dismiss();
					File file= photo.get(index);
					Log.e(Tag, file.getName() + "删除!");
					if(file.exists())
					{
						DeleteFile(file);
					}
					// Both lists lose the same index, so the paths later passed to PhotoPlayer
					// still line up with the grid.
					photo.remove(index);
					mPathList.remove(index);
					mAdapter.notifyDataSetChanged();
				}

				@Override
				public void OnDialogDismissDown() 
				{
					
				}
				
			});
			mDelDlg.show();
		}
	}

	
	
	
	/** 
	 * 删除文件,若是目录则递归删除其中的文件 
	 * @param   file 被删除的文件或目录 
	 */  
	private void DeleteFile(File file) 
	{  
	    // Files are deleted directly; a directory's children are removed depth first, so the
	    // directory is empty when it is deleted itself.
	    if (file.exists()) {  
	        if (file.isFile()) {  
	            file.delete();  
	        }else if (file.isDirectory()) {  
	        File files[] = file.listFiles();  
	        	for (int i = 0; i < files.length; i++) {  
	            	DeleteFile(files[i]);  
	        	}  
	    	}  
	    	file.delete();  
		}  
	}
	 /**
	 * 文件过滤器
	 */
	private boolean FilterFile(File pathName) 
	{
		boolean Is_Right_Format = false;
		if (pathName.isFile()) 
		{
			// The extension is matched on the lower-cased path, so .JPG and .Jpg also pass;
			// directories never do.
			if (
				pathName.getAbsolutePath().toLowerCase().endsWith(".bmp") ||
				pathName.getAbsolutePath().toLowerCase().endsWith(".jpg") ||
				pathName.getAbsolutePath().toLowerCase().endsWith(".png")
				)
			{
				Is_Right_Format = true;
			}
		}
		return Is_Right_Format;
	}
	 /*********************************************************************************
    * 函数名称  : PhotoFilter()
    * 功能描述  : 获取目录中图片的路径
    * 入口参数  : 图片目录
    * 出口参数  : 无
    * 返回值    : 无
    *********************************************************************************/
	private void PhotoFilter(File path) 
	{
		// Only photo is cleared here; onResume clears mPathList before calling, which keeps the
		// two lists aligned.
		photo.clear();
		FileFilter filter = new FileFilter() 
		{
			public boolean accept(File pathname) 
			{
				return FilterFile(pathname);
			}
		};
		File[] tempFile = path.listFiles(filter);
		// listFiles returns null when the directory is missing or unreadable, and then the grid
		// stays empty.
		if (tempFile != null && tempFile.length > 0) 
		{
			for (File f : tempFile) 
			{
				if (photo.indexOf(f.getPath()) == -1) 
				{
					Log.e(Tag, "path=="+f.getPath()+"");
					mPathList.add(f.getPath());
					photo.add(f);
				}
			}
		}
	}
	
	
	
	private class Clicklistener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.iv_back_icon_photolist:
			{
				onBackPressed();
			}
			break;
			}
		}
	}
	
	
	@Override  
    protected void onResume() 
    { 
    	super.onResume();
    	// On the first open, and back from PhotoPlayer, whose deletes the list has not seen.
    	mPathList.clear();
    	PhotoFilter(mPath.getPhotoDir());
    	mAdapter.notifyDataSetChanged();
    }
	@Override
	protected void onStop()
	{
		super.onStop();
		
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	
	
	/**
	 * 用户返回事件处理
	 */
	@Override
	public void onBackPressed() 
	{
		// After the default back handling, PlayList is started with a slide-in-from-left
		// transition.
		super.onBackPressed();
		BackKeyDown();
	}
	private void BackKeyDown()
	{
		PhotoList.this.finish();
		Intent intent = new Intent();
		intent.setClass(PhotoList.this, PlayList.class);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
	private class ItemClick implements AdapterView.OnItemClickListener 
	{  
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			PlayMedia(PhotoPlayer.class, position);
		}
    }
	/*********************************************************************************
    * 函数名称  : PlayMedia()
    * 功能描述  : 打开指定的界面来显示图片列表
    * 入口参数  : cls: 要打开的界面; position: 当前选中的图片序号
    * 返回值    : 无
    *********************************************************************************/
	private void PlayMedia(Class<?> cls, int position)
	{
		Intent intent = new Intent();
		intent.setClass(PhotoList.this, cls);
		// The cast relies on mPathList being the ArrayList created in its field initializer.
		intent.putStringArrayListExtra("m_filelist_photolist", (ArrayList<String>) mPathList);
		// The grid position can index the path list directly because both lists share the same
		// order.
		intent.putExtra("m_filelist_cur", position);
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		
	}
}
