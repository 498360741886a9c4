/*
 * Entry screen listing thirteen group labels. onCreate fills Mine.groups and binds it to a
 * ListViewAdapter. A tap on a group stores that group's page address and index in Mine and then
 * opens MainActivity2, which loads the group's items. The options menu opens a web page in a
 * custom tab. Both the tap and the menu item first check for a connected network and only show a
 * short message when there is none.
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    ListView listView;
    ListViewAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The list is replaced rather than appended to, so recreating the activity does not
        // duplicate rows. It must be filled before the adapter is built, because the adapter reads
        // it directly.
        Mine.groups=new ArrayList<>();
        Mine.groups.add("الحلقات ( 1 - 50 )");
        Mine.groups.add("الحلقات ( 51 - 100 )");
        Mine.groups.add("الحلقات ( 101 - 150 )");
        Mine.groups.add("الحلقات ( 151 - 200 )");
        Mine.groups.add("الحلقات ( 201 - 250 )");
        Mine.groups.add("الحلقات ( 251 - 300 )");
        Mine.groups.add("الحلقات ( 301 - 350 )");
        Mine.groups.add("الحلقات ( 351 - 400 )");
        Mine.groups.add("الحلقات ( 401 - 450 )");
        Mine.groups.add("الحلقات ( 451 - 500 )");
        Mine.groups.add("الحلقات ( 501 - 550 )");
        Mine.groups.add("الحلقات ( 551 - 600 )");
        Mine.groups.add("الحلقات ( 601 - 622 )");

        listView = findViewById(R.id.list);
        listAdapter=new ListViewAdapter(MainActivity.this);
        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {

                if(isConnectingToInternet())
                {
                    // Page numbers start at 1 while positions start at 0, so tapping the first row
                    // (position 0) requests p=1 and the last row (position 12) requests p=13.
                    Mine.url="http://s2.streams.example/zadk/list.php?p="+(position+1);
                    // Stored as the zero-based position. MainActivity2 and MainActivity3 build
                    // preference keys from it, such as "group0_5" for group 0, item 5, so it must
                    // match what was saved on earlier visits.
                    Mine.group=""+position;

                    Intent intent=new Intent(MainActivity.this,MainActivity2.class);
                    startActivity(intent);
                }
                else
                {
                    Toast.makeText(MainActivity.this,"تأكد من إتصالك للإنترنت",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.ads, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menu_item) {

        if(menu_item.getItemId()==R.id.myad)
        {
            myads();
            return true;
        }
        return super.onOptionsItemSelected(menu_item);
    }

    void myads()
    {
        if(isConnectingToInternet())
        {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

            builder.setToolbarColor(Color.parseColor("#50c4e5"));
            builder.enableUrlBarHiding();
            builder.setShowTitle(true);

            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(this, Uri.parse("http://ads.example/e3lan.html"));
        }
        else
        {
            Toast.makeText(this,"تأكد من إتصالك للإنترنت",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns false both when there is no active network at all (null info) and when one exists
     * but is not connected.
     */
    boolean isConnectingToInternet(){
        ConnectivityManager connectivityManager=(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo nf=connectivityManager.getActiveNetworkInfo();
        return nf!=null && nf.isConnected();
    }
}
