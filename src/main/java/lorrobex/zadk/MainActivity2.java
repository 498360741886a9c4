/*
 * Lists the items of the group chosen in MainActivity. onCreate resets the shared Mine lists.
 * my_call fetches Mine.url asynchronously and parses the reply as a JSON array on the UI thread.
 * my_json then fills titles, urls, read states and selection flags side by side and only
 * afterwards creates the adapter. Tapping an item marks it read and opens MainActivity3 with that
 * item's address and title. A long press starts a multi-select action mode whose menu item marks
 * the chosen items unread and saves every read state to preferences.
 */
package lorrobex.zadk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity2 extends AppCompatActivity {

    ListViewAdapter2 listAdapter;
    ListView mylist;
    ProgressBar progressBar;
    /**
     * Set when the action menu item has handled the selection, so onDestroyActionMode knows the
     * flags are already cleared and only resets this field.
     */
    boolean clicked=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main2);

        mylist= findViewById(R.id.list_main2);
        progressBar = findViewById(R.id.progressBar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // All four lists start empty before the request, and my_json adds to each of them once per
        // item, so they stay the same length. The adapter would read past the end of a shorter
        // list.
        Mine.titles = new ArrayList<>();
        Mine.urls = new ArrayList<>();
        Mine.reading = new ArrayList<>();
        Mine.selected = new ArrayList<>();

        // Stored in Mine so that MainActivity3 writes read states to the same preferences file.
        Mine.sharedpreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

        my_call();

        mylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,final int position, long id) {

                // This read mark is held only in memory here. MainActivity3 saves the whole
                // reading list when it opens.
                Mine.reading.set(position,"read");
                listAdapter.notifyDataSetChanged();
                Mine.stream_url=Mine.urls.get(position);
                Mine.stream_title=Mine.titles.get(position);

                Intent intent=new Intent(MainActivity2.this,MainActivity3.class);
                startActivity(intent);

            }
        });

    }

    void my_call()
    {
        Request request = new Request.Builder().url(Mine.url).build();

        OkHttpClient client = new OkHttpClient();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity2.this,"حاول مره أخرى",Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                final String responseData = response.body().string();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            JSONArray arr = new JSONArray(responseData);
                            my_json(arr);
                        }
                        catch (JSONException  e) {
                            e.printStackTrace();
                            Toast.makeText(MainActivity2.this,"حاول مره أخرى",Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }


    /**
     * Each element needs "id", "title" and "sn" strings. A missing key throws JSONException, which
     * is caught below after the earlier items were added, so the lists stay partly filled, no
     * adapter is set and the progress bar keeps showing.
     */
    void my_json(JSONArray zadk)
    {
        try {

            for(int i=0;i<zadk.length();i++)
            {
                JSONObject obj = zadk.getJSONObject(i);
                Mine.titles.add(obj.getString("id")+" - "+obj.getString("title"));
                Mine.urls.add(obj.getString("sn"));

                // Index i is the item's position within this group, so the key for group 2, item 0
                // is "group2_0". Items that were never saved default to "unread".
                Mine.reading.add( Mine.sharedpreferences.getString("group"+Mine.group+"_"+i, "unread"));

                Mine.selected.add(false);
            }

            listAdapter=new ListViewAdapter2(MainActivity2.this);
            mylist.setAdapter(listAdapter);
            // Modal multiple choice starts the action mode on a long press. Checked rows are
            // copied into Mine.selected so the adapter can color them.
            mylist.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

            mylist.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
                {
                    Mine.selected.set(position,checked);
                    listAdapter.notifyDataSetChanged();

                    // The count comes from the ListView's own checked state, not from
                    // Mine.selected; the line above keeps the two in step.
                    int count=mylist.getCheckedItemCount();
                    mode.setTitle("إخترت "+count);
                }

                public boolean onCreateActionMode(ActionMode mode, Menu menu)
                {
                    MenuInflater inflater = mode.getMenuInflater();
                    inflater.inflate(R.menu.list, menu);
                    return true;
                }

                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                public boolean onActionItemClicked(ActionMode mode, MenuItem item)
                {
                    if(item.getItemId()==R.id.myread)
                    {
                        clicked=true;

                        // Only selected items are reset to unread, and each selection flag is
                        // cleared as it is handled; other items keep their current state.
                        for (int i=0;i<Mine.selected.size();i++)
                        {
                            if (Mine.selected.get(i))
                            {
                                Mine.reading.set(i,"unread");
                                Mine.selected.set(i,false);
                            }
                        }

                        SharedPreferences.Editor editor = Mine.sharedpreferences.edit();

                        // Every item of the group is written, not just the changed ones, so the
                        // stored state matches the in-memory list.
                        for (int i=0; i< Mine.reading.size(); i++)
                        {
                            editor.putString("group"+Mine.group+"_"+i, Mine.reading.get(i));
                        }

                        editor.commit();

                        listAdapter.notifyDataSetChanged();
                        mode.finish();

                        return true;
                    }

                    return false;
                }

                public void onDestroyActionMode(ActionMode mode)
                {
                    // Dismissing the mode without the menu item leaves the flags set, so they are
                    // cleared here to keep any row from staying colored.
                    if (!clicked)
                    {
                        for (int i=0;i<Mine.selected.size();i++)
                        {
                            if (Mine.selected.get(i))
                                Mine.selected.set(i,false);
                        }
                        listAdapter.notifyDataSetChanged();
                    }
                    else
                        clicked=false;
                }
            });

            progressBar.setVisibility(View.GONE);

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    void mycheck(ActionMode mode, int position, boolean checked)
    {
            Mine.selected.set(position,checked);
            listAdapter.notifyDataSetChanged();

            int count=mylist.getCheckedItemCount();

            Toast.makeText(this,"count = "+count,Toast.LENGTH_SHORT).show();

            mode.setTitle("إخترت "+count);
    }
}
