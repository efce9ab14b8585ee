/*
 * Shows the problem list. On every start it takes the list from MainModel's short-lived cache or,
 * if that has expired, downloads a JSON array on a background thread and caches it. A
 * ViewHolder-based adapter binds each row with a solved mark, a 1-based number and a type and
 * level label, and stores the problem on the row's solve button. onClickSolve reads the problem
 * from that button and opens ProblemActivity with its id, data and level.
 */
package fm.wars.shogiquestplus;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class ProblemsListActivity extends ListActivity {
    MainModel mainModel;
    private ProblemsArrayAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainModel = MainModel.getInstance();
        // Preferences must be bound before the adapter calls hasSolvedProblem while binding rows.
        mainModel.usePref(this);

        setContentView(R.layout.activity_problems_list);

        adapter = new ProblemsArrayAdapter(this, R.layout.problems_list_row);
        setListAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on each start, so coming back to the list rebuilds the rows with current solved
        // marks and fetches again once the cache has expired.
        download();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * readLine strips line terminators, so the lines are joined with nothing between them; this is
     * harmless for JSON.
     */
    private static String InputStreamToString(InputStream is) throws IOException {
        final BufferedReader br = new BufferedReader(new InputStreamReader(is));
        final StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        br.close();
        return sb.toString();
    }

    /**
     * Types 0, 1 and 2 have their own strings; any other value uses the etc string.
     */
    private static String stringOfType(Context context, int type) {
        return (type == 0) ? context.getString(R.string.mate_problem) :
                (type == 1) ? context.getString(R.string.tesuji_problem) :
                        (type == 2) ? context.getString(R.string.hissi_problem) : context.getString(R.string.etc_problem);
    }

    /**
     * Levels 0 to 4 and 99 have strings; any other value shows as an empty string.
     */
    private static String stringOfLevel(Context context, int level) {
        return (level == 0) ? context.getString(R.string.Level_0) :
                (level == 1) ? context.getString(R.string.Level_1) :
                        (level == 2) ? context.getString(R.string.Level_2) :
                                (level == 3) ? context.getString(R.string.Level_3) :
                                        (level == 4) ? context.getString(R.string.Level_4) :
                                                (level == 99) ? context.getString(R.string.Level_99) : "";
    }

    private void onProblems(MainModel.JProblem[] problems) {
        Log.v("ProblemsListActivity", "onProblems (" + problems.length + ")");
        adapter.clear();
        for (int i = 0; i < problems.length; i++) {
            // number is overwritten with the array index, replacing whatever the JSON held.
            problems[i].number = i;
            adapter.add(problems[i]);
        }
    }

    private void download() {
        final MainModel.JProblem[] problems = mainModel.cachedProblems();
        // On a cache hit the list is filled at once, with no network access.
        if (problems != null) {
            onProblems(problems);
        } else {
            // The thread-pool executor runs the fetch alongside other tasks instead of queueing it
            // behind them on the serial default.
            new AsyncTask<Void, Void, MainModel.JProblem[]>() {

                @Override
                protected MainModel.JProblem[] doInBackground(Void... params) {
                    MainModel.JProblem[] problems;
                    try {
                        // The problems.url system property, when set, replaces the built-in
                        // address.
                        URL url = new URL(System.getProperty("problems.url", "http://203.0.113.10/problems/shogi"));
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                        String json = InputStreamToString(con.getInputStream());
                        Gson gson = new Gson();
                        problems = gson.fromJson(json, MainModel.JProblem[].class);
                    } catch (Exception ex) {
                        System.out.println(ex);
                        problems = null;
                    }
                    return problems;
                }

                @Override
                protected void onPostExecute(MainModel.JProblem[] problems) {
                    // Only a successful download is cached and displayed.
                    if (problems != null) {
                        mainModel.cacheProblems(problems);
                        onProblems(problems);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private static class ViewHolder {
        ImageView doneView;
        TextView problemNumberView;
        Button solveButton;
        TextView levelView;
    }

    private class ProblemsArrayAdapter extends ArrayAdapter<MainModel.JProblem> {
        Context context;
        private int resId;

        public ProblemsArrayAdapter(Context context, int resId) {
            super(context, resId);
            this.context = context;
            this.resId = resId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final MainModel.JProblem problem = getItem(position);
            ViewHolder holder;
            // Rows are recycled: a new view is inflated and its children looked up once, then kept
            // in the view's tag for reuse.
            if (convertView == null) {
                final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(resId, null);
                holder = new ViewHolder();
                holder.doneView = (ImageView) convertView.findViewById(R.id.doneView);
                holder.problemNumberView = (TextView) convertView.findViewById(R.id.problemNumberView);
                holder.levelView = (TextView) convertView.findViewById(R.id.levelView);
                holder.solveButton = (Button) convertView.findViewById(R.id.solveButton);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Alpha 0 hides the mark but keeps its space, so rows stay aligned. This call may also
            // prune old solved entries.
            holder.doneView.setAlpha((mainModel.hasSolvedProblem(problem._id)) ? 1.0f : 0.0f);
            holder.problemNumberView.setText(getString(R.string.ProblemNumberN_format, (position + 1)));
            final String problemTypeStr = stringOfType(context, problem.etc);
            final String levelStr = stringOfLevel(context, problem.level);
            holder.levelView.setText(problemTypeStr + " 【" + levelStr + "】");
            // The problem is stored on the button's tag so that onClickSolve can tell which row
            // was tapped.
            holder.solveButton.setTag(problem);
            return convertView;
        }
    }

    public void onClickSolve(View view) {
        final MainModel.JProblem problem = (MainModel.JProblem) view.getTag();
        final Intent intent = new Intent(this, ProblemActivity.class);
        intent.putExtra("id", problem._id);
        intent.putExtra("problem", problem.data);
        intent.putExtra("level", problem.level);
        startActivity(intent);
    }
}
