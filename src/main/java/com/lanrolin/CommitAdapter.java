/*
 * Turns each Commit into a list row that shows its repo and message, with a vertical line whose
 * colour marks device-specific commits. Row views are reused through a ViewHolder kept in each
 * view's tag.
 */
package com.lanrolin;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class CommitAdapter extends ArrayAdapter<Commit> {

    private final Activity activity;
    /**
     * Same list as the one the caller passed in; getView reads it directly by position.
     */
    private final List<Commit> commits;

    public CommitAdapter(Activity activity, List<Commit> commits) {

        super(activity, R.layout.commit, commits);

        this.activity = activity;
        this.commits = commits;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;

        // Only a new row is inflated and has its child views looked up; a recycled row already
        // carries its holder in its tag.
        if (rowView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.commit, null);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.commitMessage = (TextView) rowView.findViewById(R.id.commitMessage);
            viewHolder.repo = (TextView) rowView.findViewById(R.id.commitRepo);
            viewHolder.verticalLine = rowView.findViewById(R.id.verticalLine);
            rowView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) rowView.getTag();
        Commit thisCommit = commits.get(position);
        holder.repo.setText(thisCommit.getRepo());
        holder.commitMessage.setText(thisCommit.getMessage());
        // Colour the vertical line differently for device specific commits
        if (thisCommit.isDeviceSpecific()) {
            holder.verticalLine.setBackgroundColor(Color.parseColor("#AA66CC"));
        } else {
            holder.verticalLine.setBackgroundColor(Color.parseColor("#0099CC"));
        }
        return rowView;
    }

    /**
     * Caches a row's child views so rebinding a recycled row skips findViewById.
     */
    static class ViewHolder {
        protected TextView commitMessage;
        protected TextView repo;
        protected View verticalLine;
    }
}
