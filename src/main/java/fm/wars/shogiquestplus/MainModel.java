/*
 * A process-wide singleton that records solved problems in the default SharedPreferences and keeps
 * the downloaded problem list in memory for 180 seconds. usePref must be called before any
 * preference method. Each solved problem is stored under the key solved:<id>, holding its solve
 * time in milliseconds, alongside a running numSolved count.
 */
package fm.wars.shogiquestplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.Time;

import java.util.Map;

public class MainModel {
    private SharedPreferences pref;
    private JProblem[] cachedProblems;
    private long cacheDate;

    class JProblem {
        String _id;
        int number;
        int etc;
        int level;
        String data;
    }

    public void usePref(Context context) {
        // Only the first call binds the preferences; using the application context keeps the
        // singleton from holding an activity.
        if (pref == null) {
            pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            retrieveSavedData();
        }
    }

    private void retrieveSavedData() {
    }

    private static String solvedKey(String id) {
        return "solved:" + id;
    }

    private static long now() {
        Time time = new Time();
        time.setToNow();
        return time.toMillis(false);
    }

    /**
     * Returns true and increments numSolved only when no solve time is stored for the id; later
     * calls return false. An entry removed by pruning counts again if the problem is solved again.
     */
    public boolean solvedProblem(String id) {
        String skey = solvedKey(id);
        long solvedDate = pref.getLong(skey, 0L);
        boolean now = false;
        if (solvedDate <= 0L) {
            now = true;
            long ntime = now();
            String numSolvedKey = "numSolved";
            SharedPreferences.Editor prefEditor = pref.edit();
            int org = pref.getInt(numSolvedKey, 0);
            prefEditor.putLong(skey, ntime);
            prefEditor.putInt(numSolvedKey, org + 1);
            prefEditor.commit();
        }
        return now;
    }

    public boolean hasSolvedProblem(String id) {
        // About one call in ten prunes old solved entries before checking.
        if (Math.random() * 10.0d < 1.0d) {
            clearSolvings();
        }
        String skey = solvedKey(id);
        long solvedDate = pref.getLong(skey, 0L);
        return solvedDate > 0;
    }

    public int numOfSolved() {
        String numSolvedKey = "numSolved";
        return pref.getInt(numSolvedKey, 0);
    }

    private void clearSolvings() {
        long now = now();
        Map<String, ?> h = pref.getAll();
        for (String key : h.keySet()) {
            if (key.matches("solved:.*")) {
                Long time = (Long) h.get(key);
                // Entries whose solve time is more than 259200000 ms in the past are removed, and
                // numSolved is left unchanged.
                if (now - time > 259200000) {
                    pref.edit().remove(key).commit();
                }
            }
        }
    }

    void cacheProblems(JProblem[] problems) {
        cachedProblems = problems;
        cacheDate = now();
    }
    JProblem [] cachedProblems() {
        final long now = now();
        final long expire = 180;
        final long time = cacheDate;
        // A cacheDate of 0 means nothing has been cached yet. Otherwise the list is served for up
        // to 180 s after cacheProblems, and after that null tells callers to fetch again.
        if (time != 0 && now - time <= expire * 1000) {
            return cachedProblems;
        }
        return null;
    }

    private static class SingletonHolder {
        public static final MainModel INSTANCE = new MainModel();
    }

    public static MainModel getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private MainModel (){}
}
