/*
 * Shows the video files from the app's video directory as a grid, plays a tapped file and deletes
 * files on request. onCreate collects matching files into video and their paths into mPathList,
 * two lists kept at the same indices, then binds video to a PicAdapter. The adapter's delete
 * callback opens a confirmation dialog that removes the file from disk and from both lists.
 * Tapping an item passes the whole path list and the tapped index to VideoPlayer. Back returns to
 * PlayList.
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

/**
 * Function：视频列表
 *
 */
public class VideoList extends Activity {

    private ConnDlg mDelDlg = null; //删除确认对话框

    private ImageView iv_back = null; // 返回按钮

    private GridView mGridView = null; // 网格视图

    /**
     * Parallel to mPathList: entry i of both lists refers to the same file, and both deletion and
     * PlayMedia rely on this.
     */
    private List<File> video = new ArrayList<File>(); // 文件集合

    private String Tag = "videolist";
    private Path mPath = null;
    private PicAdapter mAdapter = null;
    private int screen_width = 0;
    private int screen_height = 0;
    private List<String> mPathList = new ArrayList<String>();

    /**
     * PicAdapter calls this with the grid index of the file to delete; the file is only removed
     * after the dialog answer.
     */
    private PicAdapter.OnFileDelete onFileDelete = new PicAdapter.OnFileDelete() {

        @Override
        public void onFileDelete(int index) {
            showCon(index);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videolist);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screen_width = dm.widthPixels;
        screen_height = dm.heightPixels;
        mPath = new Path(this);
        // Cleared before VideoFilter fills it, because VideoFilter clears video too and the two
        // lists must stay aligned.
        mPathList.clear();
        File file = mPath.getVideoDir();
        VideoFilter(file);
        widget_init();
    }

    private void widget_init() {
        iv_back = (ImageView) findViewById(R.id.iv_back_icon_videolist);

        mGridView = (GridView) findViewById(R.id.v_grid_videolist);

        mAdapter = new PicAdapter(this, video, onFileDelete, 1);
        mGridView.setAdapter(mAdapter);
        // Spacing scales at 50 px per 640 px of screen height. A 1280 px screen gives 100 px, and
        // integer division truncates, so 1000 px gives 78.
        mGridView.setVerticalSpacing(50 * screen_height / 640);
        mGridView.setOnItemClickListener(new ItemClick());
        iv_back.setOnClickListener(new Clicklistener());     // 返回按钮
    }

    /**
     * Function：删除文件时，弹出的确认提示框
     */
    private void showCon(final int index) {
        // A new dialog is built only when none is showing, so repeated delete taps do not stack
        // dialogs; index is captured for the callbacks.
        if (mDelDlg == null || !mDelDlg.isShowing()) {
            mDelDlg = new ConnDlg(VideoList.this, R.style.dialog,
                    "Delete File?", "Cancel", "Confirm");
            mDelDlg.setCanceledOnTouchOutside(false);
            mDelDlg.setOnDialogKeyDown(new OnDialogKeyDown() {
                @Override
                public void OnDialogOKDown() {
                    mDelDlg.dismiss();
                }

                @Override
                public void OnDialogDismissDown() {
                }

                @Override
                public void OnDialogCancelDown() {
                    // Deletion happens in this cancel callback, while OnDialogOKDown only
                    // dismisses the dialog.
                    mDelDlg.dismiss();
                    File mFile = video.get(index);
                    Log.e(Tag, mFile.getName() + "删除!");

                    // The list entries are dropped even when the file is already gone from disk.
                    if (mFile.exists()) {
                        DeleteFile(mFile);
                    }
                    // Removing the same index from both lists before the refresh keeps video and
                    // mPathList aligned.
                    video.remove(index);
                    mPathList.remove(index);
                    mAdapter.notifyDataSetChanged();
                }

            });
            mDelDlg.show();
        }
    }

    /**
     * Function：删除文件
     *
     * @param file(待删除的文件)
     */
    private void DeleteFile(File file) {
        // Deletes recursively and ignores a missing file. A directory's children go first because
        // File.delete fails on a non-empty directory; the directory itself is deleted last.
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();

            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    DeleteFile(files[i]);
                }
            }
            file.delete();
        }
    }

    /**
     * Function：文件过滤
     *
     * @param file(待过滤的文件)
     */
    private boolean FilterFile(File file) {
        boolean Is_Right_Format;
        // Accepts only regular files whose path ends in .avi, .h264 or .mp4, ignoring case, so
        // CLIP.MP4 passes while clip.jpg and any directory do not.
        if (file.isFile()
                && (file.getAbsolutePath().toLowerCase().endsWith(".avi")
                || file.getAbsolutePath().toLowerCase()
                        .endsWith(".h264") || file
                .getAbsolutePath().toLowerCase().endsWith(".mp4"))) {
            Is_Right_Format = true;

        } else {

            Is_Right_Format = false;
        }
        return Is_Right_Format;
    }

    /**
     * Function：获取符合格式要求的视频列表
     *
     * @param dir(待筛选的目录)
     */
    private void VideoFilter(File dir) {
        video.clear();
        FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return FilterFile(file);
            }
        };
        // listFiles returns null when dir cannot be listed as a directory; both null and an empty
        // result leave the lists empty.
        File files[] = dir.listFiles(fileFilter);
        if (files == null || files.length <= 0) {
            return;
        }

        for (File temp : files) {
            if (video.indexOf(temp.getPath()) == -1) {
                Log.e(Tag, "path==" + temp.getPath());
                // Each accepted file is added to both lists in the same step, in the order
                // listFiles returns them.
                mPathList.add(temp.getPath());
                video.add(temp);
            }

        }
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

    /**
     * Function：返回键按下时触发事件
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed finishes this activity; BackKeyDown then also opens PlayList with a
        // slide transition.
        BackKeyDown();
    }

    /**
     * Function：返回上一层目录
     */
    private void BackKeyDown() {
        finish();
        Intent intent = new Intent();
        intent.setClass(VideoList.this, PlayList.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
    }

    /**
     * Function：播放媒体文件
     */
    private void PlayMedia(Class<?> cls, int index) {

        Intent intent = new Intent();
        intent.setClass(VideoList.this, cls);
        // The cast holds because mPathList is created as an ArrayList. The receiver gets every
        // path under m_filelist_videolist and the tapped index under m_filelist_cur.
        intent.putStringArrayListExtra("m_filelist_videolist",
                (ArrayList<String>) mPathList);
        intent.putExtra("m_filelist_cur",
                index);
        startActivity(intent);
        overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
    }

    /**
     * Class：监听事件类
     */
    private class Clicklistener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.iv_back_icon_videolist:
                    // Routing the back icon through onBackPressed makes it behave exactly like the
                    // back key.
                    onBackPressed();
                    break;

            }
        }
    }

    /**
     * Class：媒体列表项单击事件
     */
    private class ItemClick implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            // position also indexes mPathList, because the adapter shows video, which shares its
            // indices.
            PlayMedia(VideoPlayer.class, position);
        }

    }

}
