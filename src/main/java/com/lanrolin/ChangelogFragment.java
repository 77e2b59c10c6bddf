/*
 * Shows the stored commit changelog as a list and opens each commit's web page when its row is
 * tapped. The changelog is a JSON array string kept in the app's private preferences file.
 * onActivityCreated connects a CommitAdapter to the same commitList, registers a local status
 * receiver and does the first readCommit. Later, readCommit runs again whenever a status broadcast
 * carries updating-file-info 0. The receiver registered in onActivityCreated is removed in
 * onDestroy.
 */
package com.lanrolin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.lanrolin.MyApp.COMMITS;
import static com.lanrolin.MyApp.COMMITS_OLD;
import static com.lanrolin.MyApp.OPERATION_STATUS_INTENT;
import static com.lanrolin.MyApp.PREFS_FILE_NAME;
import static com.lanrolin.MyApp.UPDATING_FILE_INFO;

public class ChangelogFragment extends Fragment {

    /**
     * The adapter holds this same list object, so readCommit clears and refills it in place;
     * assigning a new list would leave the adapter showing the old one.
     */
    private ArrayList<Commit> commitList = new ArrayList<>();
    private SharedPreferences prefs;
    private CommitAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.changelog_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        prefs = getActivity().getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);

        final ListView listView = (ListView) getView().findViewById(R.id.list);

        adapter = new CommitAdapter(getActivity(), commitList);
        listView.setAdapter(adapter);
        // Stops clear() and each add() in readCommit from notifying on their own; readCommit
        // notifies once after the whole list is rebuilt.
        adapter.setNotifyOnChange(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                Commit commit = (Commit) listView.getItemAtPosition(position);

                Intent viewIntent = new Intent("android.intent.action.VIEW");
                // The page address is built by Commit.getLinkUrl from the commit's repo and sha1.
                viewIntent.setData(Uri.parse(commit.getLinkUrl()));
                startActivity(viewIntent);
            }
        });

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // Register to receive operation status broadcasts
        broadcastManager.registerReceiver(operationStatusReceiver, new IntentFilter(OPERATION_STATUS_INTENT));

        // Must come after prefs and the adapter are set, since readCommit uses both.
        readCommit();
    }

    @Override
    public void onDestroy() {

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // Unregister since the fragment is being destroyed.
        broadcastManager.unregisterReceiver(operationStatusReceiver);

        super.onDestroy();
    }

    private BroadcastReceiver operationStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            int updatingFileInfo = intent.getIntExtra(UPDATING_FILE_INFO, -1);
            // Only 0 triggers a reload; a broadcast without this extra reads as -1 and is ignored.
            // Without a view there is nothing to reload: onActivityCreated reads the commits again.
            if (updatingFileInfo == 0 && getView() != null) readCommit();
        }
    };

    /**
     * An empty stored string means no commits, so the no-commit text is shown and the list stays
     * empty. A parse failure keeps any rows already added before the bad entry, and the no-commit
     * text is still hidden. The array is read backwards, so a stored [A, B, C] becomes rows C, B,
     * A.
     */
    private void readCommit() {

        TextView changesText = (TextView) getView().findViewById(R.id.changesText);
        TextView noCommitText = (TextView) getView().findViewById(R.id.noCommitText);
        // Hidden up front so the old-changes notice shows only when this read finds commits and
        // the old flag set.
        changesText.setVisibility(View.GONE);
        commitList.clear();
        String commitJson = prefs.getString(COMMITS, "");
        if (!commitJson.equals("")) {
            try {
                JSONArray commits = new JSONArray(commitJson);
                // Add the commits in reverse order
                for (int i = commits.length() - 1; i >= 0; i--) {
                    JSONObject commit = commits.getJSONObject(i);
                    commitList.add(new Commit(commit));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            boolean oldCommit = prefs.getBoolean(COMMITS_OLD, false);
            if (oldCommit) changesText.setVisibility(View.VISIBLE);

            noCommitText.setVisibility(View.GONE);

        } else noCommitText.setVisibility(View.VISIBLE);

        adapter.notifyDataSetChanged();
    }
}
