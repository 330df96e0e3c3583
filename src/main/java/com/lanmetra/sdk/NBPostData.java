/*
 * Two static helpers. One is a blocking form-encoded HTTP POST that returns the response body as
 * one string. The other is an MD5 digest written out as hex.
 */
package com.lanmetra.sdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class NBPostData
{

	public static String postData( String url, String params )
	{
		// Stays empty on any failure, so callers cannot tell a failed request from an empty reply.
		String response = "";


		try
		{
			URL						mUrl 			= new URL(url);
			HttpURLConnection		mConnection 	= (HttpURLConnection) mUrl.openConnection();
			OutputStreamWriter		mRequest 		= null;


			mConnection.setDoOutput(true);
			// Only the connect phase is limited, to six seconds; no read timeout is set.
			mConnection.setConnectTimeout(6000);


			mConnection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
			mConnection.setRequestMethod("POST");

			// params is written as given, so it must already be URL-encoded key=value pairs.
			mRequest 	= new OutputStreamWriter(mConnection.getOutputStream());
			mRequest.write(params);
			mRequest.flush();
			mRequest.close();

			InputStreamReader isr = new InputStreamReader(mConnection.getInputStream());
			BufferedReader reader = new BufferedReader(isr);
			StringBuilder sb = new StringBuilder();
			String line = null;
			// readLine drops line breaks, so a multi-line body comes back joined with no
			// separators.
			while ((line = reader.readLine()) != null){
				sb.append(line);
			}

			response = sb.toString();

			isr.close();
			reader.close();
			mConnection.disconnect();

		}
		catch( SocketTimeoutException e)
		{
			LanmeTra.warn_d("Connection Timeout! " + e.getLocalizedMessage() );
		}
		catch (IOException e)
		{
			LanmeTra.warn_d("IOException on connect to server! "+e.getLocalizedMessage());
		}
		catch (Exception e)
		{
			LanmeTra.warn_d("Exception on connect to server! "+e.getLocalizedMessage() );
		}
		
		return response;
	}
	
	public static  String md5(String s) {
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	        digest.reset();
	        // getBytes uses the platform default charset.
	        digest.update(s.getBytes());
	        byte[] messageDigest = digest.digest();
	        
	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        // Each byte is masked to 0..255 and appended in hex, for example 0xAB gives "ab" and
	        // 0x0F gives "f".
	        for (int i=0; i<messageDigest.length; i++)
	            hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
	        return hexString.toString();
	        
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return "";
	}
	
	
}
