package com.lorvivel.core;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;

import com.lorvivel.standalonesdk.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class TypefaceCache {
    private static TypefaceCache instance;

    private HashMap<Integer, FontEntry> fontEntries = new HashMap<Integer, FontEntry>();

    private final String aileronLightFontFile = "lorvivel_sdk_aileron_light.otf";
    private final String aileronThinFontFile = "lorvivel_sdk_aileron_thin.otf";
    private final String robotoLightFontFile = "lorvivel_sdk_roboto_light.ttf";
    private final String robotoMediumFontFile = "lorvivel_sdk_roboto_medium.ttf";
    private final String robotoRegularFontFile = "lorvivel_sdk_roboto_regular.ttf";

    private TypefaceCache(Context context) {
        fontEntries.put(R.raw.lorvivel_sdk_aileron_light, new FontEntry(context, aileronLightFontFile, null));
        fontEntries.put(R.raw.lorvivel_sdk_aileron_thin, new FontEntry(context, aileronThinFontFile, null));
        fontEntries.put(R.raw.lorvivel_sdk_roboto_light, new FontEntry(context, robotoLightFontFile, null));
        fontEntries.put(R.raw.lorvivel_sdk_roboto_medium, new FontEntry(context, robotoMediumFontFile, null));
        fontEntries.put(R.raw.lorvivel_sdk_roboto_regular, new FontEntry(context, robotoRegularFontFile, null));

        FontLoadTask fontLoadTask = new FontLoadTask();
        fontLoadTask.execute();
    }

    public static TypefaceCache getInstance(Context context) {
        if (instance == null) {
            instance = new TypefaceCache(context);
        }
        return instance;
    }

    public Typeface getAileronThinTypeface() {
        return fontEntries.get(R.raw.lorvivel_sdk_aileron_thin).typeface;
    }

    public Typeface getRobotoLightTypeface() {
        return fontEntries.get(R.raw.lorvivel_sdk_roboto_light).typeface;
    }

    public Typeface getRobotoMediumTypeface() {
        return fontEntries.get(R.raw.lorvivel_sdk_roboto_medium).typeface;
    }

    public Typeface getRobotoRegularTypeface() {
        return fontEntries.get(R.raw.lorvivel_sdk_roboto_regular).typeface;
    }


    private File resolveFontFile(Context context, String fileName, int id) {
        File fontFile = new File(context.getFilesDir().getAbsolutePath() + "/" + fileName);

        // check if file exists, if yes return it's reference
        if (fontFile.exists()) {
            return fontFile;
        } else {
            if (ResourceCopier.copyRawResource(context, fontFile, id, fileName)) {
                return fontFile;
            } else {
                return null;
            }
        }
    }

    private class FontEntry {
        public Context context;
        public volatile Typeface typeface;
        public String fileName;

        public FontEntry(Context context, String fileName, Typeface typeface) {
            this.context = context;
            this.fileName = fileName;
            this.typeface = typeface;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof FontEntry)) {
                return false;
            }
            FontEntry otherEntry = (FontEntry) o;
            return fileName != null ? fileName.equals(otherEntry.fileName) : otherEntry.fileName == null;
        }

        @Override
        public int hashCode() {
            return fileName != null ? fileName.hashCode() : 0;
        }
    }

    private class FontLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName(this.getClass().getSimpleName());
            for (Map.Entry<Integer, FontEntry> fontEntry : fontEntries.entrySet()) {
                Integer fontKey = fontEntry.getKey();
                FontEntry entry = fontEntry.getValue();

                File fontFile = resolveFontFile(entry.context, entry.fileName, fontKey);
                try {
                    if (fontFile != null) {
                        entry.typeface = Typeface.createFromFile(fontFile);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            onLoaded(result);
        }

        protected void onLoaded(Void result) {
        }
    }


}
