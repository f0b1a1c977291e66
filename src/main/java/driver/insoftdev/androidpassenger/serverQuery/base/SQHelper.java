/*
 * Runs a list of queries in order on one background thread and reports a single error string on
 * the UI thread.
 */
package driver.insoftdev.androidpassenger.serverQuery.base;

import android.os.Handler;
import android.os.Looper;

import driver.insoftdev.androidpassenger.interfaces.StringCallback;

import java.util.List;
import java.util.concurrent.Executors;

// runs several queries one after another; one answer: NoErr when all succeeded, else the first error
public class SQHelper
{
    private final List<ServerQuery> queries;
    private final StringCallback callback;

    public SQHelper(List<ServerQuery> queries,StringCallback callback)
    {
        this.queries=queries;
        this.callback=callback;
    }

    public void executeAsync()
    {
        // Each call creates its own single-thread executor, so the queries of one helper never
        // overlap.
        Executors.newSingleThreadExecutor().execute(() ->
        {
            String result=SQError.NoErr;
            for(ServerQuery query:queries)
            {
                query.run();
                // Later queries still run after a failure, and only the first error is kept; for
                // example, errors B then C report B.
                if(!query.errorString.equals(SQError.NoErr) && result.equals(SQError.NoErr)) result=query.errorString;
            }
            String error=result;
            new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(error));
        });
    }
}
