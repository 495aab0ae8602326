/*
 * Keeps the local store of memories in step with the server over XMPP, as a single shared
 * instance. Add, remove and fetch each run as a background task. Each task sends a MemoriesIQ and
 * waits, up to Smack's reply timeout, for the reply with the same packet ID. It then writes the
 * result through the ContentResolver. Two synchronized key lists record which adds and removes are
 * still running, so callers can ask about them. The connection arrives through the creation
 * callback, and after authentication a fetch is started for memories beyond the highest stored
 * memory_id.
 */
package to.typing.core.memories;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.AuthenticationListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMPPError;

import to.typing.App;
import to.typing.Config;
import to.typing.Log;
import to.typing.content_providers.contracts.MemoriesContract;
import to.typing.core.S3FileUploader;
import to.typing.core.widgets.Cloud9Message;
import to.typing.core.widgets.ITunesSongEntry;
import to.typing.core.widgets.MusicVideoMessage;
import to.typing.federation.RegisterManager;
import to.typing.iq.MemoriesIQ;
import to.typing.util.AutoRunnable;
import to.typing.util.C9IMAsyncTask;
import to.typing.util.ImageUtils;

/**
 * Listens to connection creation and authentication, so it picks up each new connection and
 * refreshes memories once that connection is logged in.
 */
public class MemoriesManager implements ConnectionCreationListener,
		AuthenticationListener {
	private static String TAG = MemoriesManager.class.getSimpleName();
	/**
	 * Callbacks get back the same memory list or message that was passed to the add or remove
	 * call, so callers can match results to requests.
	 */
	static public interface MemoriesManagerInterfaceListener {
		public void memoriesRemoved(final List<Memory> memoriesRemoved);
		public void memoriesFailedToRemove(final List<Memory> memoriesFailed);
		public void memoryAdded(final Cloud9Message message, final Memory memoryAdded);
		public void memoryFailedToAdd(final Cloud9Message message);
	}

	/**
	 * Lazily created inside the synchronized getInstance, so two threads calling it at once cannot
	 * build two managers.
	 */
	private static volatile MemoriesManager mInstance = null;
	/**
	 * Holds keys from keyForMessage. A key is added before the task starts and removed in its
	 * onPostExecute, so a key being present means the add is still running. Because this is a
	 * list, adding the same message twice stores two entries and each finish removes only one.
	 */
	private List<String> mMemoriesBeingAdded = null;
	/**
	 * Holds memory ids for removals still running, kept the same way as the add list.
	 */
	private List<String> mMemoriesBeingRemoved = null;

	private MemoriesManager() {
		mMemoriesBeingAdded = Collections
				.synchronizedList(new ArrayList<String>());
		mMemoriesBeingRemoved = Collections
				.synchronizedList(new ArrayList<String>());
		// Registering here means only connections created after the first getInstance call are
		// seen.
		App.addConnectionCreationListener(this);
    }
	/**
	 * Set by connectionCreated and read by every background task through
	 * getInstance().getConnection(). A null value makes a task log and fail.
	 */
	private XMPPConnection mConnection = null;

	public void setConnection(XMPPConnection con) {
		mConnection = con;
	}

	public XMPPConnection getConnection() {
		return mConnection;
	}

	public static synchronized MemoriesManager getInstance() {
		if (mInstance == null) {
			mInstance = new MemoriesManager();
		}
		return mInstance;
	}

	private static String keyForMemory(Memory memory) {
		return memory.id;
	}
	
	/**
	 * The prefix keeps chat, status and ping keys apart when their packet IDs match. For example,
	 * a status message with packet ID "abc12" gives "status_abc12". Status is checked before ping,
	 * so a message that is both gets "status_".
	 */
	private static String keyForMessage(Cloud9Message message) {
		String typePart = "chat_";
		if (message.isStatus()) {
			typePart = "status_";
		} else if (message.isPing()) {
			typePart = "ping_";
		}
		return typePart + message.getPacketID();
	}
	
	/**
	 * Only messages with a remote media URL can count. A missing sender is filled in with the
	 * account's own JID, which changes the message, so outgoing messages match stored rows. If no
	 * row matches on URL, sender, receiver and type, an add still in progress also counts.
	 */
	public boolean isMemory(Cloud9Message message, ContentResolver cr, String insightType) {
		if (message.getRemoteMediaURL() != null) {
			if (message.getFrom() == null) {
				message.setFrom(RegisterManager.getInstance().getAccount().getJid());
			}
			Cursor c = cr.query(MemoriesContract.CONTENT_URI, null, "url=? and originuser=? and destinationuser=? and type=?", new String[] {message.getRemoteMediaURL(), message.getFrom(), message.getTo(), insightType}, null);
			boolean found = c.getCount() > 0;
			c.close();
			if (found) {
				return true;
			} else {
				if (isMemoryBeingAddedForMessage(message)) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

	public boolean isMemoryBeingRemoved(Memory memory) {
		return mMemoriesBeingRemoved.contains(keyForMemory(memory));
	}
	
	public boolean isMemoryBeingAddedForMessage(Cloud9Message message) {
		return mMemoriesBeingAdded.contains(keyForMessage(message));
	}
	
	/**
	 * Wraps the single memory in a list so the batch path handles it.
	 */
	public void removeMemory(Memory memory, final MemoriesManagerInterfaceListener listener, final ContentResolver cr) {
		List<Memory> l = new ArrayList<Memory>();
		l.add(memory);
		removeMemories(l, listener, cr);
	}
	
	/**
	 * Keys are marked before the task starts, so isMemoryBeingRemoved is true at once. The start
	 * arguments are read back by index: 0 memories, 1 listener, 2 resolver.
	 */
	public void removeMemories(List<Memory> memories_, final MemoriesManagerInterfaceListener listener, final ContentResolver cr) {
		for (Memory memory : memories_) {
			mMemoriesBeingRemoved.add(keyForMemory(memory));
		}
		
		C9IMAsyncTask<Object, Void, Boolean> removeTask = new C9IMAsyncTask<Object, Void, Boolean>() {

			@Override
			protected Boolean doInBackground() throws Exception {
				List<Memory> memories = (List<Memory>) getParams()[0];
				ContentResolver cr = (ContentResolver) getParams()[2];
				ArrayList<String> memoriesIds = new ArrayList<String>(memories.size());
				for (Memory memory : memories) {
					memoriesIds.add(memory.id);
				}
				XMPPConnection conn = MemoriesManager.getInstance()
						.getConnection();
				if (conn != null) {
					MemoriesIQ iq = MemoriesIQ.deleteMemoriesIQ(memoriesIds);
					// The collector is created before sending so a fast reply is not missed. The
					// finally block cancels it on every path, including the not-authenticated
					// throw.
					PacketIDFilter filter = new PacketIDFilter(iq.getPacketID());
					PacketCollector collector = conn
							.createPacketCollector(filter);
					Packet response;
					try {
						if (!conn.isAuthenticated()) {
							throw new Exception("not authenticated in server");
						}
						conn.sendPacket(iq);
						response = collector
								.nextResult(SmackConfiguration
										.getPacketReplyTimeout());
					} finally {
						collector.cancel();
					}
					// A null response means the reply timeout ran out. Both this and an error
					// reply become exceptions, which onPostExecute reports as a failure.
					if (response == null) {
						throw new XMPPException("No response from server.");
					} else {
						XMPPError err = response.getError();
						if (err != null)
							throw new XMPPException(err);
					}
					// Local rows are deleted only after the server confirms, so a failed request
					// leaves the local store unchanged.
					for (Memory memory : memories) {
						memory.delete(cr);
					}
					return true;
				} else {
					Log.e(TAG,
							"No connection while removing memory");
				}
				return false;
			}

			@Override
			protected void onPostExecute(Exception exception, Boolean result) {
				// Markers are cleared on both success and failure. Success needs no exception and
				// a true result.
				List<Memory> memories = (List<Memory>) getParams()[0];
				for (Memory memory : memories) {
					mMemoriesBeingRemoved.remove(keyForMemory(memory));
				}
				final MemoriesManagerInterfaceListener listener = (MemoriesManagerInterfaceListener) getParams()[1];
				if (listener != null) {
					if (exception == null && result != null && result) {
						listener.memoriesRemoved(memories);
					} else {
						listener.memoriesFailedToRemove(memories);
					}
				}
			}
		};

		removeTask.setTaskName("RemoveMemoryTask");
		removeTask.start(memories_, listener, cr);
	}

	/**
	 * Start arguments are read back by index: 0 message, 1 URL, 2 thumbnail, 3 listener, 4
	 * resolver. The message key is marked first so isMemory answers true while the upload runs.
	 */
	public void addMemoryForMessage(final Cloud9Message message, final String url, final Bitmap thumb, final MemoriesManagerInterfaceListener listener, final ContentResolver cr) {
		mMemoriesBeingAdded.add(keyForMessage(message));
		
		C9IMAsyncTask<Object, Void, Memory> addTask = new C9IMAsyncTask<Object, Void, Memory>() {
			
			@Override
			protected Memory doInBackground() throws Exception {
				Cloud9Message message = (Cloud9Message) getParams()[0];
				String url = (String) getParams()[1];
				Bitmap thumb = (Bitmap) getParams()[2];
				// Every early null return here ends as memoryFailedToAdd, because onPostExecute
				// treats a null result as failure.
				if (thumb == null) {
					Log.e(TAG, "null thumb in add memory");
					return null;
				}
				String type = null;
				String extra = null;
				// Type codes sent to the server are "i" for images, "mv" for music videos, with
				// the song entry as JSON in extra, and "v" for other videos. Any other message
				// type is rejected.
				switch (message.getMessageType()) {
				case IMAGE:
					type = "i";
					break;
				case VIDEO:
					if (message.getWidgetType() == Cloud9Message.WidgetType.MUSIC_VIDEO) {
						type = "mv";
						MusicVideoMessage mvm = (MusicVideoMessage) message;
						ITunesSongEntry song = mvm.getSongEntry();
						Gson gson = new Gson();
						extra = gson.toJson(song);
					} else {
						type = "v";
					}
					break;
				default:
					Log.e(TAG, "Unsupported message type in add memory");
					return null;
				}
				String from = null;
				if (message.getFrom() == null) {
					from = RegisterManager.getInstance().getAccount().getJid();
				} else {
					from = message.getFrom();
				}
				String to = message.getTo();
				String text = message.getBody();
				// Uses the same status-before-ping order as keyForMessage, giving "C", "S" or "P".
				String landmark_source = "C"; // chat
				if (message.isStatus()) {
					landmark_source = "S";
				} else if (message.isPing()) {
					landmark_source = "P";
				}
				// The thumbnail is fitted within 100x100 before upload, and the upload URL goes
				// into the IQ.
				thumb = ImageUtils.aspectFitBitmap(thumb, 100, 100);
				String thumb_media_url = uploadThumb(thumb, landmark_source);
				if (thumb_media_url == null) {
					Log.e(TAG, "Failed to upload memory thumbnail");
					return null;
				}
				XMPPConnection conn = MemoriesManager.getInstance()
						.getConnection();
				if (conn != null) {
					MemoriesIQ iq = MemoriesIQ.addMemoryIQ(url, type,
							thumb_media_url, from, to, text, landmark_source, extra);
					PacketIDFilter filter = new PacketIDFilter(iq.getPacketID());
					PacketCollector collector = conn
							.createPacketCollector(filter);
					Packet response;
					try {
						if (!conn.isAuthenticated()) {
							throw new Exception("not authenticated in server");
						}
						conn.sendPacket(iq);
						response = collector
								.nextResult(SmackConfiguration
										.getPacketReplyTimeout());
					} finally {
						collector.cancel();
					}
					if (response == null) {
						throw new XMPPException("No response from server.");
					} else {
						XMPPError err = response.getError();
						if (err != null)
							throw new XMPPException(err);
					}
					// Exactly one memory is expected back. Zero or several memories fail the add,
					// and nothing is saved.
					List<Memory> memories = ((MemoriesIQ)response).getMemories();
					if (memories != null && memories.size() != 0) {
						if (memories.size() > 1) {
							Log.e(TAG,
									"More than one memory returned from server in add memories");
							return null;
						}
						Memory memory = memories.get(0);
						ContentResolver cr = (ContentResolver) getParams()[4];
						memory.save(cr);
						return memory;
					} else {
						Log.e(TAG,
								"No memory returned from server in add memories");
						return null;
					}
				} else {
					Log.e(TAG,
							"No connection while adding memory");
					return null;
				}
			}

			// Writes the bitmap as a JPEG at quality 90 into a temporary folder under
			// Config.getPath(), then uploads it under "memories/" plus the key. The temporary file
			// is deleted on every exit, and the method returns the uploaded URL or null.
			private String uploadThumb(Bitmap thumb, String landmark_source) {
				S3FileUploader fileUploader = new S3FileUploader(App.getInstance());
				String uid = UUID.randomUUID().toString();
				String filename = "mem_thumb_" + uid + ".jpg";
				String path = Config.getPath()
						+ "/tmpMemThumb/";
				File fdir = new File(path);
				if (!fdir.exists())
					fdir.mkdirs();
				path += filename;
				File f = new File(path);
				// compress and save output file as jpg
				FileOutputStream fOut = null;
				try {
					fOut = new FileOutputStream(f);
					thumb.compress(Bitmap.CompressFormat.JPEG, 90,
							fOut);
					fOut.flush();
					fOut.close();
				} catch (Exception e) {
					e.printStackTrace();
					if (fOut != null) {
						try {
							fOut.close();
						} catch (Exception ignored) {
						}
					}
					f.delete();
					return null;
				}
				long totalByteSize = f.length();
				// For landmark "C" and JID "user@host" this gives "Cuser_host_" + uid +
				// "_mem_thumb_" + uid + ".jpg", so the uid appears twice.
				String key = landmark_source + RegisterManager.getInstance().getAccount().getJid().replaceAll("@", "_") + "_" + uid + "_" + filename;
				String url = null;
				boolean requestTimeTooSkewed = false;
				boolean fixedTimeSkew = false;
				// retry once only when the failure was caused by a clock skew
				do {
					boolean shouldRetry = false;
					try {
						if (requestTimeTooSkewed) {
							Log.i(
									TAG,
									"Will fix skew and restart upload of memory thumb with total size "
											+ totalByteSize + " to /memories/"
											+ url);
							fileUploader.fixRequestSkew();
							requestTimeTooSkewed = false;
							fixedTimeSkew = true;
						} else {
							Log.i(
									TAG,
									"Will start upload of memory thumb with total size "
											+ totalByteSize + " to /memories/"
											+ url);
						}
						url = fileUploader.uploadFile(f, "memories/" + key,
								null);
						// An exception from waitForException is handled the same way as one from
						// uploadFile.
						fileUploader.waitForException();
					} catch (Exception e) {
						Log.w(TAG, "failed to upload file: " + e, e);
						if(e instanceof AmazonS3Exception) {
							AmazonS3Exception ace = (AmazonS3Exception) e;
							if (ace.getErrorCode().contains("RequestTimeTooSkewed")) {
								Log.w(TAG, "Upload failed due to wrong system time");
								requestTimeTooSkewed = true;
							}
						}
						if (requestTimeTooSkewed && !fixedTimeSkew) {
							shouldRetry = true;
						} else {
							shouldRetry = false;
						}
						if (!shouldRetry) {
							f.delete();
							url = null;
							break;
						}
					}
					// Reached after a successful upload. The temporary file is deleted and the URL
					// is kept.
					if (!shouldRetry) {
						f.delete();
						break;
					}
				} while (true);
				return url;
			}

			@Override
			protected void onPostExecute(Exception exception, Memory result) {
				Cloud9Message message = (Cloud9Message) getParams()[0];
				// The pending-add key is cleared whatever the outcome, so isMemory goes back to
				// depending only on stored rows.
				mMemoriesBeingAdded.remove(keyForMessage(message));
				final MemoriesManagerInterfaceListener listener = (MemoriesManagerInterfaceListener) getParams()[3];
				if (listener != null) {
					if (exception == null && result != null) {
						listener.memoryAdded(message, result);
					} else {
						listener.memoryFailedToAdd(message);
					}
				}
			}
		};
		
		addTask.setTaskName("AddMemoryTask");
		addTask.start(message, url, thumb, listener, cr);
	}
	
	/**
	 * A null id asks for all memories; otherwise the IQ asks for those after that id. Each
	 * returned memory is saved locally. The task always returns null and its onPostExecute does
	 * nothing, so callers are not told the outcome and errors are dropped.
	 */
	public void fetchMemories(String id, final ContentResolver cr) {
		C9IMAsyncTask<Object, Void, Memory> fetchTask = new C9IMAsyncTask<Object, Void, Memory>() {
			
			@Override
			protected Memory doInBackground() throws Exception {
				String memId = (String) getParams()[0];
				ContentResolver cr = (ContentResolver) getParams()[1];
				XMPPConnection conn = MemoriesManager.getInstance()
						.getConnection();
				if (conn != null) {
					MemoriesIQ iq = memId == null ? MemoriesIQ.getMemoriesIQ() : MemoriesIQ.getMemoriesAfterMemoryIQ(memId);
					PacketIDFilter filter = new PacketIDFilter(iq.getPacketID());
					PacketCollector collector = conn
							.createPacketCollector(filter);
					Packet response;
					try {
						if (!conn.isAuthenticated()) {
							throw new Exception("not authenticated in server");
						}
						conn.sendPacket(iq);
						response = collector
								.nextResult(SmackConfiguration
										.getPacketReplyTimeout());
					} finally {
						collector.cancel();
					}
					if (response == null) {
						throw new XMPPException("No response from server.");
					} else {
						XMPPError err = response.getError();
						if (err != null)
							throw new XMPPException(err);
					}
					MemoriesIQ memIQ = (MemoriesIQ) response;
					List<Memory> memories = memIQ.getMemories();
					if (memories != null && memories.size() != 0) {
						for (Memory mem : memories) {
							mem.save(cr);
						}
					} else {
						Log.d(TAG, "No memory returned from server in get memories from id beyond");
					}
				} else {
					Log.e(TAG,
							"No connection while getting all memories from one id and beyond");
				}
				return null;
			}

			@Override
			protected void onPostExecute(Exception exception, Memory result) {
			}
		};
		
		fetchTask.setTaskName("GetAllMemoriesFromIDBeyond");
		fetchTask.start(id, cr);
		
	}
	
	@Override
	public void connectionCreated(Connection connection) {
		// The authentication listener is registered on XMPPConnection statically, not on this
		// connection instance.
		setConnection((XMPPConnection) connection);
		XMPPConnection.addAuthenticationListener(this);
	}
	
	@Override
	public void didAuthenticate(XMPPConnection connection) {
		// Wrapped in an AutoRunnable built with 5000 ms. Its run reads the newest stored memory_id
		// and fetches from there.
		new AutoRunnable(5000L) {

			@Override
			public void run() {
				ContentResolver cr = App.getInstance().getContentResolver();
				
				// The "DESC LIMIT 1" in the sort order limits the result to the row with the
				// highest memory_id. An empty table leaves id null, which triggers a full fetch.
				Cursor c = cr.query(MemoriesContract.CONTENT_URI, null, null, null, "memory_id DESC LIMIT 1");
				String id = null;
				if (c.getCount() > 0) {
					c.moveToFirst();
					int id_idx = c.getColumnIndex("memory_id");
					id = c.getString(id_idx);
				}
				c.close();
				MemoriesManager.this.fetchMemories(id, cr);
			}
		};
	}
}
