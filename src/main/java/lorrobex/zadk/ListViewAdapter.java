/*
 * Shows each label in Mine.groups as one row of the list1_row layout, reusing recycled row views
 * through a ViewHolder kept in each view's tag. The adapter reads the shared static list directly,
 * so Mine.groups must be filled before the adapter is created, and its size sets the row count.
 */
package lorrobex.zadk;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class ListViewAdapter extends ArrayAdapter<String> {

    /**
     * Must be an Activity, because getView casts it to get a layout inflater.
     */
    Context context;
    public ListViewAdapter(Context context) {
        super(context, R.layout.list1_row,  Mine.groups);
        this.context=context;
    }

    @Override
    public int getCount() {
        return Mine.groups.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        if(view==null)
        {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            view = inflater.inflate(R.layout.list1_row, parent, false);
            viewHolder=new ViewHolder();
            viewHolder.Title=view.findViewById(R.id.list1_txt);
            view.setTag(viewHolder);
        }
        else
        {
            viewHolder=(ViewHolder) view.getTag();
        }

        viewHolder.Title.setText(Mine.groups.get(position));

        return view;
    }


    static class ViewHolder
    {
        TextView Title;
    }
}
