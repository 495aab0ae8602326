/*
 * Uploads a file to S3 and returns its public URL. The transfer goes either through the SDK's
 * TransferManager or, when App's useProxy is true, as a hand-signed HTTP PUT to the proxy.
 * Temporary session credentials are requested over XMPP with an S3Credentials packet on the
 * connection captured by the static listener. They are cached in shared preferences together with
 * the bucket, upload prefixes and request time. uploadFile returns without waiting;
 * waitForException on the same instance then blocks until the transfer ends and rethrows its
 * failure. fixRequestSkew measures the clock difference to the S3 endpoint, which both paths apply
 * to their request dates.
 */
package to.typing.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.event.ProgressEventType;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.Upload;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Packet;

import to.typing.Config;
import to.typing.App;
import to.typing.Log;
import to.typing.iq.S3Credentials;
import to.typing.util.FileUtils;
import to.typing.util.GCD;

public class S3FileUploader {

	/**
	 * Seconds by which the device clock is ahead of the S3 endpoint, set by fixRequestSkew. It is
	 * shared by all instances and applied to new SDK clients and to the proxy request's Date.
	 */
	private static int ComputedTimeOffset = 0;
 
	/**
	 * Latest XMPP connection created, used to request credentials; set by the static listener
	 * below.
	 */
	static private XMPPConnection mConnection;
	private static final String S3_PREFERENCES_NAMES = "S3_PREFERENCES_NAMES";
	private static final String S3_ACCESS_KEY = "S3_ACCESS_KEY";
	private static final String S3_SECRET_ACCESS_KEY = "S3_SECRET_ACCESS_KEY";
	private static final String S3_SESSION_TOKEN = "S3_SESSION_TOKEN";
	private static final String S3_SESSION_TOKEN_TTL = "S3_SESSION_TOKEN_TTL";
	private static final String S3_REQUESTED_TOKEN_AT = "S3_REQUESTED_TOKEN_AT";
	private static final String S3_FILE_UPLOAD_PREFIX = "S3_FILE_UPLOAD_PREFIX";
	private static final String S3_LOG_UPLOAD_PREFIX = "S3_LOG_UPLOAD_PREFIX";
	private static final String S3_CRASH_UPLOAD_PREFIX = "S3_CRASH_UPLOAD_PREFIX";
	private static final String S3_BUCKET = "S3_BUCKET";
	private static final String S3_TOKEN_EXPIRATION_DATE = "S3_EXPIRATION_DATE";
	
	private static final String TAG = S3FileUploader.class.getSimpleName();
	
	private TransferManager mTransferManager;
	private SharedPreferences mSharedPreferences;
	private  Upload mUpload;
	/**
	 * Holds a lock object while a proxy upload is pending; the run body resets it to null and
	 * notifies the waiter.
	 */
	private Object mUploadingThoughProxy = null;
	/**
	 * Failure of the last proxy upload, reset at the start of each uploadFile.
	 */
	private Exception mUploadThroughProxyException = null;

	static {
		App.addConnectionCreationListener(new ConnectionCreationListener() {
			
			@Override
			public void connectionCreated(Connection connection) {
				if (connection instanceof XMPPConnection)
					mConnection = (XMPPConnection)connection;
			}
		});
	}
	
	public S3FileUploader(Context context) {
		  mSharedPreferences = context.getSharedPreferences(S3_PREFERENCES_NAMES, 0);
	  }
	
	/**
	 * Returns the URL without waiting for the transfer; the outcome arrives through the listener
	 * or by calling waitForException on the same instance.
	 */
	public String uploadFile(File file,  String key,  ProgressListener listener) 
								 throws Exception {
		
		AWSCredentials credentials;
		// Expired or soon-to-expire credentials are fetched over XMPP and saved; otherwise the
		// saved ones are reused.
		boolean hasExpiredCredentials = areCredentialsExpired();
		
		if (hasExpiredCredentials) {
			try {
				credentials = getNewCredentialsFromXmpp();
			} catch (Exception e) {
				Log.e (TAG, "error getting amazom s3 credentials from server:" + e);
				 throw  e;
			}
		} else { 
			credentials = getCredentialsFromSharedPreferences();
		}

		
		String filename = file.getName();
		String bucketName = mSharedPreferences.getString(S3_BUCKET, null);
		String fileUploadPrefix = mSharedPreferences.getString(S3_FILE_UPLOAD_PREFIX, null);
		
		// Example: prefix "p", key "k", nanoTime 123 and file "a.jpg" give "p/k/123_a.jpg"; the
		// nanoTime part makes repeated uploads of the same file use different keys.
		final String fileKey = fileUploadPrefix + "/" + key + "/" + System.nanoTime() + "_" +filename;
		// The returned URL points at the S3 endpoint even when the bytes go to the proxy URL built
		// below.
		final String url = String.format("%s/%s/%s", Config.S3_ENDPOINT, bucketName, fileKey);
		
		// Clearing both results lets waitForException tell which path this call took.
		mUploadThroughProxyException = null;
		mUpload = null;
		
		if (useProxy()) {
			// waitForException waits on this object; the upload clears it and notifies it when done.
			final Object lock = new Object();
			mUploadingThoughProxy = lock;
			final String proxy_url = String.format("%s/%s/%s", Config.S3_PROXY_URL, bucketName, fileKey);
			// The run body uploads, records any exception, then under the lock clears
			// mUploadingThoughProxy only if it still holds this call's lock, leaving a newer
			// upload's lock alone, and wakes the waiter.
			new GCD.GCDRunnable(GCD.GCDPriority.MIN) {
				@Override
				public void run() {
					try {
						uploadToProxy(new URL(proxy_url), file, listener);
					} catch (final Exception e) {
						Log.e(TAG, "Exception uploading through proxy", e);
						mUploadThroughProxyException = e;
					}
					synchronized (lock) {
						if (mUploadingThoughProxy == lock)
							mUploadingThoughProxy = null;
						lock.notify();
					}
				}
			};
		} else {
			// A new client is built when credentials were refreshed, so the SDK signs with them,
			// and it takes the current time offset.
			if (mTransferManager == null || hasExpiredCredentials)  {			
				ClientConfiguration clientConfig = new ClientConfiguration();
				AmazonS3Client s3client = new AmazonS3Client(credentials, clientConfig);
				s3client.setEndpoint(Config.S3_ENDPOINT);
				mTransferManager = new TransferManager(s3client);
				((AmazonS3Client)mTransferManager.getAmazonS3Client()).setTimeOffset(ComputedTimeOffset);
			}
			
			PutObjectRequest request = new PutObjectRequest(bucketName, fileKey, file);
			request.setCannedAcl(CannedAccessControlList.PublicRead);
			try {
				mUpload = mTransferManager.upload(request);
				mUpload.addProgressListener(listener);
			} catch (AmazonS3Exception e) {
				Log.e(TAG, "failed upload to s3:", e);
				throw e;
			}	
		}
		return url;
	}
	
	/**
	 * Signs the PUT with the saved session credentials and streams the file through
	 * ProgressHttpEntityWrapper. The listener gets a started event, then byte increments, then a
	 * completed or failed event; failures are also stored in mUploadThroughProxyException.
	 */
	public int uploadToProxy(URL url, File file, ProgressListener listener) throws UnsupportedEncodingException,  NoSuchAlgorithmException, InvalidKeyException
	{
		ProgressEvent start = new ProgressEvent(ProgressEventType.TRANSFER_STARTED_EVENT);
		if (listener != null)
			listener.progressChanged(start);
		
		ProgressEvent progressEvent = new ProgressEvent(0);
		final String mime = FileUtils.getMimeType(file);
		// The same shifted date string is both signed and sent as the Date header, so the two must
		// stay identical.
		final String date = getRequestTime(ComputedTimeOffset);
		final String accessKey = mSharedPreferences.getString(S3_ACCESS_KEY, null);
		final String secretKey = mSharedPreferences.getString(S3_SECRET_ACCESS_KEY,null);
		final String securityToken = mSharedPreferences.getString(S3_SESSION_TOKEN, null);
		final String canonicalizedAmzHeaders = String.format("%s:%s\n%s:%s",  "x-amz-acl",  "public-read", "x-amz-security-token", securityToken);
		final String canonicalizedResource = url.getPath();
		// String to sign: verb, empty Content-MD5, Content-Type, Date, the two x-amz headers in
		// sorted order, then the resource path; the headers added below must carry the same
		// values.
		String strToSign = String.format("PUT\n\n%s\n%s\n%s\n%s", mime, date, canonicalizedAmzHeaders, canonicalizedResource);
		
		//calculate signature
		final SecretKeySpec signingKey = new SecretKeySpec(secretKey.getBytes("UTF-8"), "HMACSHA1");
		Mac mac = Mac.getInstance("HMACSHA1");
		mac.init(signingKey);
		byte[] sig = mac.doFinal(strToSign.getBytes());										
		// NO_WRAP keeps the Base64 signature on one line so it fits in the Authorization header.
		final String signature = new String(Base64.encode(sig, Base64.NO_WRAP));
		final String authorization = String.format("AWS %s:%s", accessKey, signature);
		  
		try {
			    
		 HttpClient client = new DefaultHttpClient();
		 String endpoint = url.toString();
		 HttpPut request= new HttpPut(endpoint);
		 request.addHeader("User-Agent", "SampleApp Android");
		 request.addHeader("Accept-Encoding", "gzip");
		 request.addHeader("Content-Type", mime);
		 request.addHeader("Date", date);
		 FileEntity fEntity = new FileEntity(file, mime);
		 request.setEntity(fEntity);
		 request.addHeader("x-amz-acl", "public-read");
		 request.addHeader("x-amz-security-token", securityToken );
		 request.addHeader("Authorization", authorization);
	    
		   // Turns the wrapper's cumulative byte count into per-write increments: counts of 4096
		   // then 8192 yield events of 4096 and 4096.
		   ProgressHttpEntityWrapper.ProgressCallback progressCallback = new ProgressHttpEntityWrapper.ProgressCallback() {
		       private long currentByteProgress = 0;
		       public void progress(long progressIncrement) {
		       ProgressEvent progressEvent = new ProgressEvent((int)
		        (progressIncrement - currentByteProgress));
		        currentByteProgress = progressIncrement;
		        if (listener != null)
		        	listener.progressChanged(progressEvent);
		      }
		    };
		 
		    request.setEntity(new ProgressHttpEntityWrapper(
		        request.getEntity(), progressCallback));
		    
		    HttpResponse apacheHttpResponse = client.execute(request);
		    InputStream content = apacheHttpResponse.getEntity().getContent();
		    int status = apacheHttpResponse.getStatusLine().getStatusCode();
		    
		    if(200 <= status && status < 300) {
		        progressEvent = new ProgressEvent(ProgressEventType.TRANSFER_COMPLETED_EVENT);
		      } else {
		    	  
		    	  // The skew exception is thrown inside the try, so the catch below stores it and
		    	  // reports failure. waitForException later rethrows it with error code
		    	  // RequestTimeTooSkewed.
		    	  if (isTimeSkewedError(content)) {
		    		  AmazonS3Exception e = new AmazonS3Exception("403");
		    		  e.setErrorCode("RequestTimeTooSkewed");
		    		  throw e; 
		    	  }
		    	  mUploadThroughProxyException = new Exception("upload through proxy failed with status " + status);
		    	  progressEvent = new ProgressEvent(ProgressEventType.TRANSFER_FAILED_EVENT);
		      }
		} catch (Exception e) {
			Log.e(TAG, "Error uploading file", e);
			mUploadThroughProxyException = e;
			progressEvent = new ProgressEvent(ProgressEventType.TRANSFER_FAILED_EVENT);
		}
		
		if (listener != null)
			listener.progressChanged(progressEvent);
		
		return 0;
	}
	
	private boolean useProxy() {
		return App.getInstance().useProxy();
	}
		
	
   /**
    * Formats the current GMT time minus timeOffset seconds: with an offset of 30, a device time of
    * 10:00:30 gives 10:00:00.
    */
   private String getRequestTime (int timeOffset) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date dateValue = new Date();

        if (timeOffset != 0) {
            long epochMillis = dateValue.getTime();
            epochMillis -= (timeOffset * 1000);
            dateValue = new Date(epochMillis);
        }

        return dateFormat.format(dateValue);
    }
	
	 /**
	  * Blocks until the upload started by the last uploadFile ends, then rethrows its failure. SDK
	  * uploads wait on the Upload; proxy uploads wait on the lock until the run body clears it. If
	  * the proxy upload already finished, the field is null and the last branch rethrows any
	  * stored exception. Interruptions are swallowed and treated as completion.
	  */
	 public void waitForException() throws Exception {
		 final Object lock = mUploadingThoughProxy;
		 if (mUpload != null) {
			 AmazonClientException ace = null;
			 try {
		        ace = mUpload.waitForException();
			 } catch (InterruptedException e) {}
		        if (ace != null)
		        	throw ace;
			 
		 } else if (lock != null) {	
			synchronized (lock) {
				try {
					// Looping on the field guards against spurious wakeups and skips waiting if
					// the upload cleared it before this thread took the lock.
					while (mUploadingThoughProxy == lock)
						lock.wait();
				} catch (InterruptedException e) {}	
			}
			
			if (mUploadThroughProxyException != null) {
				throw mUploadThroughProxyException;
			}
		 } else if (mUploadThroughProxyException != null) {
			 throw mUploadThroughProxyException;
		 }
	}
	 
	 /**
	  * Sends an S3Credentials request and waits for the reply carrying its packet ID, up to the
	  * Smack reply timeout plus 100000 ms; synchronized, so refreshes on one instance run one at a
	  * time.
	  */
	 private synchronized BasicSessionCredentials getNewCredentialsFromXmpp() throws XMPPException {
		 
		 if (mConnection == null || !mConnection.isAuthenticated())
			 throw new XMPPException("Server connection null or not authenticated to server");
		 
		 	S3Credentials iq = new S3Credentials();
		 	PacketIDFilter filter = new PacketIDFilter(iq.getPacketID());
			PacketCollector collector = mConnection.createPacketCollector(filter);
			Packet response;
			try {
	        mConnection.sendPacket(iq);
	            response = collector.nextResult(SmackConfiguration.getPacketReplyTimeout() + 100000);
			} finally {
				// Cancelling in finally removes the collector from the connection even when
				// sending fails.
				collector.cancel();
			}
	            if (response == null)
	            	throw new XMPPException("No response from server or timeout");
	            if (response.getError() != null)
					throw new XMPPException(response.getError());
		
		S3Credentials credentials = (S3Credentials)response;
		
		
		// The request time is saved in epoch seconds next to the TTL for areCredentialsExpired;
		// commit writes synchronously before the credentials are read back.
		mSharedPreferences
				.edit()
				.putString(S3_ACCESS_KEY, credentials.mAccessKeyID)
				.putString(S3_SECRET_ACCESS_KEY,credentials.mSecretAccessKey)
				.putString(S3_SESSION_TOKEN, credentials.mSessionToken)
				.putString(S3_BUCKET, credentials.mBucket)
				.putLong(S3_SESSION_TOKEN_TTL, credentials.mSessionTokenTTL)
				.putLong(S3_REQUESTED_TOKEN_AT, System.currentTimeMillis() / 1000)
				.putString(S3_FILE_UPLOAD_PREFIX, credentials.mFileUploadPrefix)
				.putString(S3_LOG_UPLOAD_PREFIX, credentials.mLogUploadPrefix)
				.putString(S3_CRASH_UPLOAD_PREFIX, credentials.mCrashUploadPrefix)
				.putString(S3_TOKEN_EXPIRATION_DATE, credentials.mExpirationDate.toString())
				.commit();

		return getCredentialsFromSharedPreferences();

	 }
	 
	 
	 protected BasicSessionCredentials getCredentialsFromSharedPreferences() {
		 
			String accessKey = mSharedPreferences.getString(S3_ACCESS_KEY,null);
			String secretKey = mSharedPreferences.getString(S3_SECRET_ACCESS_KEY, null);
			String sessionToken = mSharedPreferences.getString(S3_SESSION_TOKEN,null);
			BasicSessionCredentials credentials = new BasicSessionCredentials(accessKey, secretKey, sessionToken );
			
			return credentials;
	 }
	 
	 
	 
	 /**
	  * Treats credentials as expired 15 minutes before their TTL ends. Example: a token requested
	  * at 1000 s with TTL 3600 ends at 4600; at 3800 s, 3800 + 900 = 4700 exceeds that, so it
	  * counts as expired. With nothing stored both values default to 0, so the first upload
	  * fetches credentials.
	  */
	 protected boolean areCredentialsExpired() {
		 Long expirationInSeconds = mSharedPreferences.getLong(S3_SESSION_TOKEN_TTL, 0);
		 Long requestedTokenAtSeconds = mSharedPreferences.getLong(S3_REQUESTED_TOKEN_AT, 0);
		 boolean expired =  requestedTokenAtSeconds + expirationInSeconds < System.currentTimeMillis() / 1000 + 15 * 60; // 15 mins
		 
		 return expired;
	 }

	/**
	 * Reads the Date header of a plain GET to the S3 endpoint and stores device minus server time
	 * in seconds, so a device 30 s ahead yields 30. On any exception the previous offset stays and
	 * is still pushed to an existing SDK client.
	 */
	public void fixRequestSkew() {
 
		try {
            HttpClient client = new DefaultHttpClient();
            URI website = new URI(Config.S3_ENDPOINT);
            HttpGet request = new HttpGet();
            request.setURI(website);
            HttpResponse response = client.execute(request);
            String s3DateString = response.getFirstHeader("Date").getValue();
            Long s3Time = new SimpleDateFormat( "EEE, dd MMM yyyy kk:mm:ss z", Locale.ENGLISH).parse(s3DateString).getTime();
            Long deviceTime = new Date().getTime();
            ComputedTimeOffset = (int)((deviceTime - s3Time) / 1000);
                    
        }
        catch ( Exception e ) {
            Log.e( TAG, "Got exception while trying to adjust S3 time skew", e );
        }

		if (mTransferManager != null) {
			AmazonS3Client s3Client = (AmazonS3Client) mTransferManager
					.getAmazonS3Client();
			s3Client.setTimeOffset(ComputedTimeOffset);
		}
	}
	
	/**
	 * Reads the whole error body and looks for the RequestTimeTooSkewed code; read errors are
	 * ignored, leaving whatever was read so far.
	 */
	private boolean isTimeSkewedError(InputStream inputStream) {
		StringBuilder sb = new StringBuilder();
		
		try {

		    BufferedReader reader = new BufferedReader(new InputStreamReader(
		            inputStream), 65728);
		    String line = null;
		    while ((line = reader.readLine()) != null) {
		        sb.append(line);
		    }

		} catch (Exception e) { /*ignored*/  }

		return sb.toString().contains("RequestTimeTooSkewed");
	}  
}
