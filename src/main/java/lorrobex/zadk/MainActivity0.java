/*
 * Start-up screen that asks a server for an optional popup address before showing the main list.
 * With no network, a failed request or a reply of "0", it goes straight to MainActivity. Any other
 * reply is opened as a URL in a custom tab. The mychrome flag links the two halves: it is set when
 * the tab is launched, and onResume sees it when the user comes back and moves on to MainActivity.
 * Each route to MainActivity finishes this screen and clears the task, so Back does not return
 * here.
 */
package lorrobex.zadk;

import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainActivity0 extends AppCompatActivity {

    ProgressBar progressBar;
    /**
     * True only between launching the custom tab and the next onResume. This keeps the first
     * onResume, which runs right after onCreate while the request is still pending, from leaving
     * early.
     */
    boolean mychrome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main0);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        progressBar = findViewById(R.id.mypopup_p);

        if(isConnectingToInternet())
            my_popup();
        else
        {
            finish();
            Intent intent=new Intent(MainActivity0.this,MainActivity.class);
            // NEW_TASK combined with CLEAR_TASK removes this screen and anything beneath it from
            // the back stack, so MainActivity becomes the root of the task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    boolean isConnectingToInternet(){
        ConnectivityManager connectivityManager=(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo nf=connectivityManager.getActiveNetworkInfo();
        return nf!=null && nf.isConnected();
    }


    void my_popup()
    {
        Request request = new Request.Builder().url("http://popup.example/json/ads.txt").build();

        OkHttpClient client = new OkHttpClient();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                finish();
                Intent intent=new Intent(MainActivity0.this,MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // The body is compared exactly as received, so any surrounding whitespace or
                // newline makes it differ from "0", and it is then treated as an address.
                final String responseData = response.body().string();

                // "0" means there is no popup to show
                if (!responseData.equals("0"))
                {
                    // OkHttp runs this callback on a background thread, so hiding the progress bar
                    // and launching the tab are posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            progressBar.setVisibility(View.GONE);

                            // Set before the tab is launched so that the onResume after the tab
                            // closes knows to continue to MainActivity.
                            mychrome=true;

                            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

                            builder.setToolbarColor(Color.parseColor("#50c4e5"));
                            builder.enableUrlBarHiding();
                            builder.setShowTitle(true);

                            CustomTabsIntent customTabsIntent = builder.build();
                            customTabsIntent.launchUrl(MainActivity0.this, Uri.parse(responseData));

                        }
                    });
                }
                else
                {
                    finish();
                    Intent intent=new Intent(MainActivity0.this,MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }
        });
    }


    @Override
    protected void onResume() {

        super.onResume();

        // Returning from the custom tab: go on to the main screen
        if(mychrome)
        {
            mychrome=false;
            finish();
            Intent intent=new Intent(MainActivity0.this,MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

    }
}
