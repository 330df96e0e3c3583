package ws.evvirex.core.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;

import ws.evvirex.core.model.ImageDownloaderModel;
import ws.evvirex.core.utils.Debug;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.ReadAndWriteObjectToFile;

/**
 * Class to store all the images that have already been downloaded
 */
public class ImageDownloader implements Serializable {

    private static final String PATH_SDCARD_BINFILES = "/EVVIREX/Loyalty/bin";
    private static final String FILENAME = "imagedownloader.bin";

    /**
     * Files written with a different value no longer deserialize, so this must stay fixed while
     * saved caches exist.
     */
    private static final long serialVersionUID = 313617L;
    private static ImageDownloader sharedInstance = null;
    private static EvvirexCommons evvirex = null;
    /**
     * Static fields are not serialized. Only arrayImages is written to the bin file.
     */
    private static Context appContext = null;
    private ArrayList<ImageDownloaderModel> arrayImages = null;



    private ImageDownloader() {
    }

    /**
     * Returns the instance of ImageDownloader
     *
     * @return shared ImageDownloader
     */
    public static ImageDownloader getSharedInstance(Context context) {
        // Must be set before tryToReadSavedObject, because getBinFilesDir reads appContext.
        appContext = context;
        if (sharedInstance == null) {
            sharedInstance = tryToReadSavedObject();

            if (sharedInstance == null) {
                Debug.logString("sharedInstance == null");
                sharedInstance = new ImageDownloader();

            } else {
                Debug.logString("sharedInstance != null");
            }
        }

        appContext = context;
        // Rebuilt on every call, so downloads use the most recently passed context.
        evvirex = new EvvirexCommons(appContext);
        return sharedInstance;
    }

    /**
     * Try to read the saved class object if exists
     *
     * @return the saved ImageDownloader, or null if there is none
     */
    private static ImageDownloader tryToReadSavedObject() {
        // trying to read object from the app's private storage
        File path = getBinFilesDir();

        File fileToRead = new File(path, FILENAME);
        ImageDownloader readObject = null;
        if (fileToRead.exists())
            readObject = (ImageDownloader) ReadAndWriteObjectToFile
                    .readObjectFromFile(fileToRead);
        return readObject;
    }

    private static File getBinFilesDir() {
        // The leading "/" does not make this absolute. File(parent, child) appends it under
        // getFilesDir().
        return new File(appContext.getFilesDir(), PATH_SDCARD_BINFILES);
    }

    /**
     * Function to save the ImageDownloader data as BIN in the app's private storage
     */
    public synchronized void saveImageDownloaderToFile() {
        // saving the ImageDownloader to the file
        File path = getBinFilesDir();

        // mkdirs creates the nested directories on the first save.
        if (!path.exists())
            path.mkdirs();

        File objectFile = new File(path, FILENAME);

        try {
            if (!objectFile.exists())
                objectFile.createNewFile();

            ReadAndWriteObjectToFile
                    .writeObjectToFile(objectFile, this);

        } catch (IOException e) {
            Debug.logException("Error saving class to File", e);
        }
    }


    /**
     * Function to check in the cache array if there is an image and return its model;
     * if the image is missing or expired return null, create a thread to download the image
     * and add it into the cache array
     * @param urlImagem
     * @return the cached model, or null
     */
    public synchronized ImageDownloaderModel getValidImageWithUrl(final String urlImagem) {
        // A case-insensitive URL match that has not expired returns the model. A miss or an
        // expired entry starts a download and returns null, so callers must ask again later to get
        // the image.
        if (arrayImages != null) {
            for (ImageDownloaderModel imageDownloaderModel : arrayImages) {
                if (imageDownloaderModel.getUrlImagem().equalsIgnoreCase(urlImagem)) {
                    Date agora = new Date();
                    if (!imageDownloaderModel.hasImageExpired(agora.getTime())) {

                        Debug.logString("imagePath: " + imageDownloaderModel.getFilePath());
                        return imageDownloaderModel;
                    } else {
                        addImageWithUrlToCache(urlImagem);
                        return null;
                    }
                }
            }
            addImageWithUrlToCache(urlImagem);
        } else {
            // Created lazily on first lookup. A restored instance brings its list from the file.
            arrayImages = new ArrayList<ImageDownloaderModel>();
            addImageWithUrlToCache(urlImagem);
        }

        return null;
    }


    /**
     * Return the ImageDownloaderModel with the given url
     * @param urlImagem to validate
     * @return ImageDownloaderModel, or null if not cached
     */
    private ImageDownloaderModel getAllImagesModel(final String urlImagem) {
        if (arrayImages != null) {
            for (ImageDownloaderModel imageDownloaderModel : arrayImages) {
                if (imageDownloaderModel.getUrlImagem().equalsIgnoreCase(urlImagem))
                    return imageDownloaderModel;
            }
        }
        return null;
    }

    /**
     * Function to generate the thread that will download the image from urlImage,
     * save it on disk and add it into the cache file
     * @param urlImage
     */
    private void addImageWithUrlToCache(final String urlImage) {

        //If the image already exists in cache remove it
        ImageDownloaderModel imageDownloaderModel = getAllImagesModel(urlImage);

        if (imageDownloaderModel != null) {

            // The stale entry and its file are dropped first, so the new download replaces them
            // rather than sitting beside them.
            arrayImages.remove(imageDownloaderModel);

            //remove the file from bin folder
            String pathImage = imageDownloaderModel.getFilePath();
            File f = new File(pathImage);
            if (f.exists()) {
                boolean deleted = f.delete();

                Debug.logString("file: " + pathImage + (deleted ? " deleted with success" : " error deleting the file"));
            }

        }

        AsyncTask<Void, Void, Void> aTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    URL url = new URL(urlImage);
                    URLConnection conn = url.openConnection();
                    Bitmap bmp = BitmapFactory.decodeStream((InputStream) conn.getContent());

                    // The file name is the last path segment plus ".png". For example,
                    // ".../img/a1.jpg" becomes "a1.jpg.png", and URLs sharing a last segment share
                    // a file.
                    String urlImageArr[] = urlImage.split("/");

                    Debug.logString("urlImageArr\n" + urlImageArr[urlImageArr.length - 1]);
                    String imgName = urlImageArr[urlImageArr.length - 1] + ".png";

                    String filePath = evvirex.storeImageAndGetPath(bmp, imgName);


                    // The entry is stamped with the time the download finished.
                    // Lookups and the save hold the same lock, so the list never changes under them.
                    synchronized (ImageDownloader.this) {
                        arrayImages.add(new ImageDownloaderModel(urlImage, new Date().getTime(), filePath));
                    }

                    // The whole instance is rewritten after each successful download, from the
                    // background thread.
                    saveImageDownloaderToFile();

                    Debug.logString("arrayImages.length: " + arrayImages.size());
                } catch (Exception e) {
                    // On any failure nothing is added, so the next lookup triggers a new download.
                    // The inner catch covers a failure while logging, such as a null message.
                    try {
                        Log.e("CampaignFragment", e.getMessage());
                        e.printStackTrace();
                    } catch (Exception e1) {

                        Debug.logException("doInBackground", e1);
                    }
                }
                return null;
            }
        };
        aTask.execute();
    }

}
