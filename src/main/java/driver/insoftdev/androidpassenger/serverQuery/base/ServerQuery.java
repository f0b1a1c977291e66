/*
 * Sends one JSON request to the server address from resources and turns the answer into a
 * JSONObject or an error. start runs run on a shared cached thread pool and then posts the
 * callback to the main looper, while SQHelper calls run directly to chain queries. On completion,
 * response holds the parsed body on success; error and errorString hold a failure.
 */
package driver.insoftdev.androidpassenger.serverQuery.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// one REST call to the company server; runs off the UI thread and answers on it
public class ServerQuery
{
    public static final int GET=0;
    public static final int POST=1;
    public static final int PUT=2;
    public static final int DELETE=3;
    /**
     * Indexed by the method constants, so their values 0 to 3 must stay in this order.
     */
    private static final String[] methods={"GET","POST","PUT","DELETE"};
    private static final ExecutorService executor=Executors.newCachedThreadPool();

    private final int method;
    private String path="";
    private JSONObject postJson;
    public String errorString=SQError.NoErr;
    public SQError error;
    // the answer's JSON (an array answer is under "items")
    public JSONObject response=new JSONObject();

    public ServerQuery(Context context,int method)
    {
        this.method=method;
    }

    public ServerQuery(int method)
    {
        this.method=method;
    }

    public void setPath(String path)
    {
        this.path=path;
    }

    public void setPostJson(JSONObject postJson)
    {
        this.postJson=postJson;
    }

    public void start(SQResult callback)
    {
        executor.execute(() ->
        {
            run();
            // The callback is posted even on failure; passing null makes the call fire and forget.
            if(callback!=null) new Handler(Looper.getMainLooper()).post(callback::onComplete);
        });
    }

    // the blocking call, on the caller's thread
    void run()
    {
        try
        {
            // path is appended directly to this base, so the base must supply any separator.
            String base=AppSettings.getDefaultContext().getString(R.string.server_url);
            HttpURLConnection connection=(HttpURLConnection)new URL(base+path).openConnection();
            connection.setRequestMethod(methods[method]);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            if(postJson!=null)
            {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type","application/json");
                try(OutputStream out=connection.getOutputStream())
                {
                    out.write(postJson.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status=connection.getResponseCode();
            // Statuses of 400 and above read the error stream, which may be null; read then
            // returns empty text.
            InputStream in=status<400?connection.getInputStream():connection.getErrorStream();
            String body=read(in).trim();
            // A top-level array is wrapped as an object under items, and an empty body becomes an
            // empty object; for example, a 204 reply leaves response empty.
            JSONObject json=body.startsWith("[")?new JSONObject().put("items",new org.json.JSONArray(body))
                    :new JSONObject(body.isEmpty()?"{}":body);
            // On error, response keeps its empty object, so readers can call opt methods without a
            // null check.
            if(status<400) response=json;
            else setError(SQError.fromJson(json));
        }
        catch(Exception e)
        {
            // Network, timeout and JSON parse failures all land here, so an unparsable body on a
            // success status also becomes an error.
            setError(SQError.fromMessage(e.getMessage()!=null?e.getMessage():e.toString()));
        }
    }

    private void setError(SQError error)
    {
        this.error=error;
        this.errorString=error.errorString;
    }

    private static String read(InputStream in) throws java.io.IOException
    {
        if(in==null) return "";
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        byte[] buffer=new byte[8192];
        // The loop ends when read returns -1 at the end of the stream.
        for(int n;(n=in.read(buffer))>0;) out.write(buffer,0,n);
        in.close();
        return out.toString("UTF-8");
    }
}
