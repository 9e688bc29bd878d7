/*
 * Lazily created cache that maps raw font resource ids to FontEntry holders. The constructor
 * registers five fonts and starts a background AsyncTask. That task copies each raw resource into
 * the app's files directory when the file is missing, then loads a Typeface from the file. Until
 * the task reaches an entry, its typeface is null, so getRegularTypeface can return null right
 * after creation or if loading that font failed.
 */
package com.lorvivel.command;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;

import com.lorvivel.standalonesdk.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class FontCache {
    private final String robotoLightFile = "lorvivel_sdk_roboto_light.ttf";
    private final String robotoRegularFile = "lorvivel_sdk_roboto_regular.ttf";
    private final String robotoMediumFile = "lorvivel_sdk_roboto_medium.ttf";

    private final String aileronLightFile = "lorvivel_sdk_aileron_light.otf";
    private final String aileronThinFile = "lorvivel_sdk_aileron_thin.otf";
    private static FontCache instance;
    public HashMap<Integer, FontEntry> fonts;

    public static FontCache getInstance(Context context) {
        if (instance == null) {
            // Not synchronized. Each entry keeps the context passed to this first call.
            instance = new FontCache(context);
        }
        return instance;
    }

    private FontCache(Context context) {
        this.fonts = new HashMap();
        this.fonts.put(Integer.valueOf(R.raw.lorvivel_sdk_aileron_light), new FontEntry(context, this.aileronLightFile));
        this.fonts.put(Integer.valueOf(R.raw.lorvivel_sdk_aileron_thin), new FontEntry(context, this.aileronThinFile));
        this.fonts.put(Integer.valueOf(R.raw.lorvivel_sdk_roboto_light), new FontEntry(context, this.robotoLightFile));
        this.fonts.put(Integer.valueOf(R.raw.lorvivel_sdk_roboto_medium), new FontEntry(context, this.robotoMediumFile));
        this.fonts.put(Integer.valueOf(R.raw.lorvivel_sdk_roboto_regular), new FontEntry(context, this.robotoRegularFile));
        // Loading is asynchronous, so the constructor returns before any typeface is set.
        new FontLoadTask().execute(new Void[0]);
    }

    public Typeface getRegularTypeface() {
        // Null until the background task has loaded the regular Roboto file, or for good if its
        // copy or load failed.
        return ((FontEntry) this.fonts.get(Integer.valueOf(R.raw.lorvivel_sdk_roboto_regular))).typeface;
    }

    public final class FontEntry {
        public Context context;
        public String fileName;
        /**
         * Volatile, so a typeface written by the background thread is visible to threads that read
         * it later.
         */
        public volatile Typeface typeface;

        public FontEntry(Context c, String n) {
            this.context = c;
            this.fileName = n;
            this.typeface = null;
        }

        public final boolean equals(Object o) {
            if (!(o instanceof FontEntry)) {
                return false;
            }
            return FontCache.this.fonts.equals(((FontEntry) o).fileName);
        }
    }

    final class FontLoadTask extends AsyncTask<Void, Void, Void> {

        private Void loadTypefaces() {
            // Names the executor thread after the task while it runs.
            Thread.currentThread().setName(getClass().getSimpleName());
            for (Map.Entry<Integer, FontEntry> entry : FontCache.this.fonts.entrySet()) {
                Map.Entry<Integer, FontEntry> e = entry;
                Integer resId = (Integer) e.getKey();
                FontEntry fe = (FontEntry) e.getValue();
                Context ctx = fe.context;
                String fileName = fe.fileName;
                Context context = ctx;
                File finalF = new File(context.getFilesDir().getAbsolutePath() + "/" + fileName);
                // copy the raw resource into the files dir when it is not there yet
                if (!finalF.exists() && !ResourceCopier.copyRawResource(context, finalF, Integer.valueOf(resId.intValue()).intValue())) {
                    // A failed copy leaves this entry's typeface null; the loop continues with the
                    // other fonts.
                    finalF = null;
                }
                try {
                    if (finalF != null) {
                        fe.typeface = Typeface.createFromFile(finalF);
                    }
                } catch (Exception e2) {
                    // A file that Typeface cannot read is logged and skipped, leaving typeface
                    // null.
                    e2.printStackTrace();
                }
            }
            return null;
        }

        protected final Void doInBackground(Void[] unused) {
            return loadTypefaces();
        }

        protected final void onPostExecute(Void unused) {
        }
    }
}
