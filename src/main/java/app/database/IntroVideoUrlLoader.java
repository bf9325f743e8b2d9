package app.database;

import android.content.Context;
import android.os.AsyncTask;

import callback.ActivityAccessor;
import com.velveria.tdlink.hm2.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Handles the reading of a web page holding the intro video URL, and stores its value on completion
 */
public final class IntroVideoUrlLoader {
  public ActivityAccessor listener;
  public String           url      = "";

  /**
   * Sets the URL of the text file to be loaded
   */
  public IntroVideoUrlLoader() {
    url = "https://video-links.example/txt/intro_video_url.txt";
  }

  /** Task for loading the website */
  public final class LoadUrlTask extends AsyncTask<Void,Void,Boolean> {
    public UrlReader reader;

    /** Performs the computing of website content */
    @Override
    protected Boolean doInBackground(Void... v) {
      boolean result = false;
      reader = new UrlReader();

      try {
        reader.readLines();
        result = true;
      }
      catch (Exception ignored) { }
      return result;
    }

    /** Runs on the UI thread after background processing */
    @Override
    protected void onPostExecute(final Boolean result) {
      if (listener != null) {
        boolean gotUrl       = result;
        String  loadedUrl    = gotUrl ? reader.lastLine : "";
        Context context      = listener.context;

        if (gotUrl) {
          // successful web load
          PrefsUtils.savePreference(context.getApplicationContext(), "INTRO_VIDEO_URL", loadedUrl);
        }
      }
    }
  }

  /** Reads lines from a specified web page URL */
  public final class UrlReader {
    public String lastLine;

    /** Creates a UrlReader instance */
    public UrlReader() {
      lastLine = "";
    }

    /** Starts the reading and parsing of URL */
    public void readLines() {
      URL pageUrl = null;

      try {
        pageUrl = new URL(url);
      }
      catch (MalformedURLException e) { throw new RuntimeException(e); }

      BufferedReader reader = null;

      try {
        // obtain stream from page URL
        reader = new BufferedReader(new InputStreamReader(pageUrl.openStream()));
      }
      catch (IOException e) { throw new RuntimeException(e); }

      String line = "";

      // read the text file; its last line is the current video URL
      while (true) {
        try {
          if ((line = reader.readLine()) == null) { break; }
        }
        catch (IOException e) {
          try { reader.close(); } catch (IOException ignored) { }
          throw new RuntimeException(e);
        }

        // debug purposes
        System.out.println(line);
        // remember the last line read
        lastLine = line;
      }
      try {
        reader.close();
      }
      catch (IOException e) { throw new RuntimeException(e); }
    }
  }
}
