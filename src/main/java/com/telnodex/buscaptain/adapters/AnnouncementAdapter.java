/*
 * Adapts a list of announcements to rows that show the message and the time as relative text such
 * as "3 minutes ago". Row order and count follow the list given to the constructor, which is kept
 * and read directly.
 */
package com.telnodex.buscaptain.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telnodex.buscaptain.R;
import com.telnodex.buscaptain.model.Announcement;

import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

public class AnnouncementAdapter extends BaseAdapter {
    private final List<Announcement> announcements;
    private Context context;
    /**
     * One PrettyTime instance formats every row, relative to the moment each row is bound.
     */
    private PrettyTime timeFormatter = new PrettyTime();

    public AnnouncementAdapter(Context context, List<Announcement> announcements) {
        this.context = context;
        this.announcements = announcements;
    }

    @Override
    public int getCount() {
        return announcements.size();
    }

    @Override
    public Object getItem(int position) {
        return announcements.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change when the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled row is given; the context must be an Activity because of
        // the cast.
        if (convertView == null)
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.item_announcement, parent, false);

        Announcement item = announcements.get(position);

        TextView time = (TextView) convertView.findViewById(R.id.time);
        time.setText(timeFormatter.format(item.time));

        TextView message = (TextView) convertView.findViewById(R.id.message);
        message.setText(item.message);

        return convertView;
    }
}
