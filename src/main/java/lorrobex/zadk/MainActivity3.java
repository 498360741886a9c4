/*
 * Plays the chosen item from Mine.stream_url in a VideoView and can save the same address to
 * public storage through DownloadManager. On open it first writes every read state of the current
 * group to preferences; this is where the read mark set by the tap in MainActivity2 is saved. The
 * save menu item checks the storage write permission and requests it when missing.
 * onRequestPermissionsResult starts the download only if the first result is granted.
 */
package lorrobex.zadk;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

public class MainActivity3 extends AppCompatActivity {

    VideoView videoView;
    MediaController mediaController;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main3);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SharedPreferences.Editor editor = Mine.sharedpreferences.edit();

        // Keys follow the same "group<group>_<index>" scheme that MainActivity2 reads, for example
        // "group3_12" for group 3, item 12.
        for (int i=0; i<Mine.reading.size(); i++)
            editor.putString("group"+Mine.group+"_"+i, Mine.reading.get(i));

        editor.commit();

        videoView = findViewById(R.id.vid);
        progressBar = findViewById(R.id.progressBar2);

        // Controls stay on screen: hiding is suppressed until the screen is left
        mediaController = new MediaController(this) {
            @Override
            public void hide() {
                if (isFinishing())
                    super.hide();
            }
        };

        mediaController.setAnchorView(videoView);

        videoView.setMediaController(mediaController);

        videoView.setVideoPath(Mine.stream_url);

        videoView.requestFocus();

        // Playback and showing the controls wait for preparation, and the progress bar stays
        // visible until then.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {

                progressBar.setVisibility(View.INVISIBLE);
                videoView.start();
                mediaController.show();

            }
        });
    }

    @Override
    protected void onDestroy() {
        // The overridden hide only passes through when isFinishing is true, so this call dismisses
        // the controls when the activity is closing.
        mediaController.hide();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menu_item) {

        if(menu_item.getItemId()==R.id.action_save)
        {
            askToDownload();
            return true;
        }
        else if (menu_item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menu_item);
    }

    void askToDownload()
    {
        // Only the write permission is checked, but both read and write are requested. Request
        // code 1 is matched in onRequestPermissionsResult.
        if ((ActivityCompat.checkSelfPermission(MainActivity3.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
        else
            mydownload();
    }

    void mydownload()
    {
        DownloadManager download_manager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(Mine.stream_url);
        DownloadManager.Request request = new DownloadManager.Request(uri);

        request.setTitle(Mine.stream_title);
        // The file goes into the Zadk folder of public external storage and always gets an .mp3
        // extension, whatever the stream's format.
        request.setDestinationInExternalPublicDir("/Zadk/",fileName(Mine.stream_title)+".mp3");

        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        download_manager.enqueue(request);
    }

    /**
     * Replaces slash, backslash and NUL with underscores so the title cannot add path segments.
     * For example, "12 - A/B" becomes "12 - A_B".
     */
    private static String fileName(String title)
    {
        return title.replace('/', '_').replace('\\', '_').replace('\0', '_');
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {

        switch (requestCode)
        {
            case 1:
            {
                // Only the first result is checked. An empty array, which the platform delivers
                // when the request is interrupted, shows the error message.
                if ((grantResults.length>0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    mydownload();
                else
                    Toast.makeText(this,"خطأ في تنزيل الملف",Toast.LENGTH_SHORT).show();
            }
            break;
        }
    }
}
