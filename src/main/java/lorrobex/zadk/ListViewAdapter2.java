/*
 * Renders one row per entry in Mine.titles, colors each row's background from Mine.selected, and
 * shows the row's image only when Mine.reading holds "read" for that position. The three shared
 * lists are indexed by the same position, so they must be filled to the same length before the
 * adapter is created, or a row will be read out of range. Row views are recycled, with their child
 * views cached in a ViewHolder tag.
 */
package lorrobex.zadk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ListViewAdapter2 extends ArrayAdapter<String> {

    Context context;
    public ListViewAdapter2(Context context) {
        super(context, R.layout.list2_row,  Mine.titles);
        this.context=context;
    }

    @Override
    public int getCount() {
        return Mine.titles.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        if(view==null)
        {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            view = inflater.inflate(R.layout.list2_row, parent, false);
            viewHolder=new ViewHolder();
            viewHolder.rel = view.findViewById(R.id.myrelative);
            viewHolder.img= view.findViewById(R.id.list2_img);
            viewHolder.Title=view.findViewById(R.id.list2_txt);
            view.setTag(viewHolder);
        }
        else
        {
            viewHolder=(ViewHolder) view.getTag();
        }

        // Both branches set the background and the visibility because a recycled view still
        // carries the previous row's state, and skipping either branch would leak that state onto
        // another row.
        if (Mine.selected.get(position))
            viewHolder.rel.setBackgroundColor(Color.parseColor("#ff00ddff"));
        else
            viewHolder.rel.setBackgroundColor(Color.parseColor("#fffafafa"));

        if (Mine.reading.get(position).equals("read"))
            viewHolder.img.setVisibility(View.VISIBLE);
        else
            viewHolder.img.setVisibility(View.INVISIBLE);

        viewHolder.Title.setText(Mine.titles.get(position));

        return view;
    }


    static class ViewHolder
    {
        ImageView img;
        TextView Title;
        RelativeLayout rel;
    }
}
