/*
 * Sends an image file to the API as a single-part multipart POST on an AsyncTask and reports the
 * server's reply through a callback. Each upload builds its request from the static settings
 * inherited from GenericServices. It then writes the boundary-framed body around the bytes that
 * getBytesFromFile reads, and turns any exception or non-200 status into a null result.
 * onPostExecute calls onSucess with the response text, or onError when that result is null.
 */
package ws.evvirex.core.service;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import ws.evvirex.core.utils.Debug;

public class ImageUploadService extends GenericServices {

    /**
     * Upload the profile picture to server
     */
    public static void sendProfilePictureToServer(final String token,final File image,final ImageUploadCallback callback){
        // doInBackground does the network work off the main thread, and AsyncTask hands its return
        // value to onPostExecute on the main thread, where the callback runs.
        AsyncTask<Void,Void,String> aTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpURLConnection conn = null;
                try{
                    String delimiter = "--";
                    // This boundary must match the one declared in the Content-Type header and
                    // must not occur inside the file bytes, or the server would end the part
                    // early.
                    String boundary =  "==================================";
                    String newLine = "\r\n";

                    // If API_URL was never set, the string starts with "null" and has no protocol,
                    // so the URL constructor throws MalformedURLException and the caller gets
                    // onError.
                    URL url = new URL(API_URL +"/upload/avatar");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
                    conn.setRequestProperty("Content-Encoding", "UTF-8");
                    // Identifies the user session, the loyalty service and the application to the
                    // server through custom headers.
                    conn.setRequestProperty("EVVIREX-Token", token);
                    conn.setRequestProperty("EVVIREX-Loyalty-Service-Id", SERVICE_ID);
                    conn.setRequestProperty("EVVIREX-Application-Id", APPLICATION_ID);
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.connect();

                    DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                    // The body is "--" plus the boundary and CRLF, then the part headers, an empty
                    // line, the raw file bytes and a CRLF, and finally "--" plus the boundary plus
                    // "--" and CRLF, which closes the body.
                    os.write(UTF8EncodedString(delimiter + boundary + newLine).getBytes());
                    os.write(UTF8EncodedString("Content-Disposition: form-data; name=\"uploadedFile\"; filename=\"avatar.jpg\""+ newLine).getBytes());
                    os.write(UTF8EncodedString("Content-Type: image/jpeg"+newLine).getBytes());
                    os.write(UTF8EncodedString(newLine).getBytes());
                    // The whole file is loaded into memory first; an unreadable or truncated file
                    // throws IOException, which is caught below and ends in onError.
                    os.write(getBytesFromFile(image));
                    os.write(UTF8EncodedString(newLine).getBytes());
                    os.write(UTF8EncodedString(delimiter + boundary + delimiter +  newLine).getBytes());
                    os.flush();
                    os.close();

                    // Only exactly 200 counts as success; any other code, such as 201 or 204, is
                    // thrown here and becomes onError.
                    int responseCode = conn.getResponseCode();
                    if (responseCode != 200){
                        throw new Exception(String.format("Received the response code %d from the URL %s", responseCode, url));
                    }
                    InputStream is = conn.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] byteBuffer = new byte[1024];
                    byte[] byteData = null;
                    int nLength = 0;
                    // Copies the reply in chunks of up to 1024 bytes until read returns -1 at the
                    // end of the stream.
                    while ((nLength = is.read(byteBuffer)) != -1){
                        baos.write(byteBuffer, 0, nLength);
                    }
                    byteData = baos.toByteArray();
                    baos.close();
                    is.close();
                    // Decodes the reply with the platform default charset, which is UTF-8 on
                    // Android.
                    return new String(byteData);

                }catch(IOException e){
                    Debug.logException("",e);
                }
                catch(Exception e){
                    Debug.logException("",e);
                }finally{
                    // Runs after both success and failure, once the return value has been chosen.
                    if(conn != null)
                        conn.disconnect();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String response) {
                // A null response, which comes from any caught failure, is the only signal for
                // onError; an empty but successful body still reaches onSucess as "".
                if (response != null) callback.onSucess(response);
                else callback.onError();
            }
        };
        aTask.execute();
    }





    /**
     * Upload images to server
     */
    public static void sendPictureToServer(final String token,final File image,final ImageUploadCallback callback){
        // Follows the same flow as the avatar upload, but posts to the image endpoint, adds
        // platform and version headers, and labels the part as PNG.
        AsyncTask<Void,Void,String> aTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpURLConnection conn = null;
                try{
                    String delimiter = "--";
                    String boundary =  "==================================";
                    String newLine = "\r\n";

                    URL url = new URL(API_URL +"/upload/image");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
                    conn.setRequestProperty("Content-Encoding", "UTF-8");
                    conn.setRequestProperty("EVVIREX-Token", token);
                    conn.setRequestProperty("EVVIREX-Loyalty-Service-Id", SERVICE_ID);
                    conn.setRequestProperty("EVVIREX-Application-Id", APPLICATION_ID);
                    conn.setRequestProperty("EVVIREX-Mobile-Platform","android");
                    // The reported app version is fixed at 1 here instead of being read from the
                    // package.
                    int versionCode = 1;
                    conn.setRequestProperty("EVVIREX-Mobile-App-Version",String.valueOf(versionCode));
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.connect();

                    DataOutputStream os = new DataOutputStream(conn.getOutputStream());

                    os.write(UTF8EncodedString(delimiter + boundary + newLine).getBytes());
                    // The form field is named uploadedFile, as in the avatar upload; only the
                    // filename and the content type differ.
                    os.write(UTF8EncodedString("Content-Disposition: form-data; name=\"uploadedFile\"; filename=\"giftcard.png\""+newLine).getBytes());
                    os.write(UTF8EncodedString("Content-Type: image/png" + newLine).getBytes());
                    os.write(UTF8EncodedString(newLine).getBytes());

                    os.write(getBytesFromFile(image));

                    os.write(UTF8EncodedString(newLine).getBytes());
                    os.write(UTF8EncodedString(delimiter + boundary + delimiter +  newLine).getBytes());
                    os.flush();
                    os.close();

                    int responseCode = conn.getResponseCode();
                    if (responseCode != 200){
                        throw new Exception(String.format("Received the response code %d from the URL %s", responseCode, url));
                    }
                    InputStream is = conn.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] byteBuffer = new byte[1024];
                    byte[] byteData = null;
                    int nLength = 0;
                    while ((nLength = is.read(byteBuffer)) != -1){
                        baos.write(byteBuffer, 0, nLength);
                    }
                    byteData = baos.toByteArray();
                    baos.close();
                    is.close();
                    return new String(byteData);

                }catch(Exception e){
                    Debug.logException("",e);
                }finally{
                    if(conn != null)
                        conn.disconnect();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String response) {
                // Logs the reply, or "null" when the upload failed, before the callback is chosen.
                Debug.logString("response: " + response);
                if (response != null) callback.onSucess(response);
                else callback.onError();
            }
        };
        aTask.execute();
    }




    private static String UTF8EncodedString(String string) {
        // getBytes encodes the text with the default charset and the bytes are decoded back as
        // UTF-8, so the text comes back unchanged where the default is UTF-8, as on Android. The
        // "" fallback is not reached, because every Java platform must support UTF-8.
        byte[] bytes= new String(string).getBytes();
        String data= "";
        try {
            data= new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Reads the whole file into one array sized from File.length, so the size must fit in an int
     * for the cast to hold it.
     */
    public static byte[] getBytesFromFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);

        // Get the size of the file
        long length = file.length();

        // You cannot create an array using a long type.
        // It needs to be an int type.
        // Create the byte array to hold the data
        byte[] bytes = new byte[(int)length];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;

        // Each read asks for at most 512 KiB, so a 1,200,000-byte file takes at least three reads
        // (524,288, 524,288 and 151,424 bytes); the loop stops when the array is full or read
        // returns -1.
        while (offset < bytes.length
                && (numRead=is.read(bytes, offset, Math.min(bytes.length - offset, 512*1024))) >= 0) {
            offset += numRead;
        }

        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            throw new IOException("Could not completely read file "+file.getName());
        }

        // Close the input stream and return bytes
        is.close();
        // A zero-length file gives an empty array without any read.
        return bytes;
    }

    /**
     * Callers implement this; onSucess receives the raw response body, while onError carries no
     * detail.
     */
    public interface ImageUploadCallback {
        public void onSucess(String afterUpload);
        public void onError();
    }
}
