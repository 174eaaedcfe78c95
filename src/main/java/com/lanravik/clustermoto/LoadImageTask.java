package com.lanravik.clustermoto;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class LoadImageTask extends AsyncTask<String,Void,Bitmap> {
    public interface Listener
    {
        void onImageLoaded(Bitmap bitmap,int index);
        void onError();
    }

    // This is the reference to the associated listener
    private Listener mListener;

    public LoadImageTask(Listener listener)
    {
        mListener = listener;
    }

    /**
     * Stored in a field so onPostExecute can return it with the bitmap on the UI thread.
     */
    int index=0;

    /**
     * args[0] is the image URL and args[1] the index as a decimal string. A non-numeric index
     * throws before any download.
     */
    protected Bitmap doInBackground(String...args){
        index = Integer.parseInt(args[1]);
        try (InputStream in = (InputStream)new URL(args[0]).getContent()) {
            // decodeStream returns null when the data is not a decodable image. That also ends in
            // onError. The stream is closed either way.
            return BitmapFactory.decodeStream(in);

        } catch (IOException e) {
            e.printStackTrace();

        }
        return null;
    }

    protected void onPostExecute(Bitmap bitmap) {
        if(bitmap != null)
        {
            // Hand the loaded bitmap and its index to the listener.
            mListener.onImageLoaded(bitmap,index);
        }else
        {
            mListener.onError();
        }
    }
}
