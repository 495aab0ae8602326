package to.typing.core;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Wraps an entity so its bytes, as they are written, are reported to a callback.
 */
class ProgressHttpEntityWrapper extends HttpEntityWrapper {

	  public interface ProgressCallback {
	    public void progress(long progress);
	  }

	  /**
	   * FilterOutputStream that can report the number of bytes transferred to an
	   * interface with each write call.
	   */
	  static class ProgressFilterOutputStream extends FilterOutputStream {
	    private final ProgressCallback progressCallback;
	    private long transferred;

	    ProgressFilterOutputStream(OutputStream out,
	        ProgressCallback progressCallback, long totalBytes) {
	      super(out);
	      this.progressCallback = progressCallback;
	      this.transferred = 0 ;
	    }

	    /**
	     * Forwards the whole slice in one call rather than FilterOutputStream's byte-by-byte
	     * default; the count is cumulative.
	     */
	    public void write(byte[] buffer, int offset, int length)
	        throws IOException {

	      out.write(buffer, offset, length);

	      // Transferred n number of bytes.
	      transferred += length;

	      // At this point the underlying write has succeeded, so increment the
	      // progresss and fire the callback.
	      progressCallback.progress(getCurrentProgress());
	    }

	    public void write(int oneByte) throws IOException {
	      out.write(oneByte);

	      // Transferred 1 byte
	      transferred++;
	      progressCallback
	          .progress(getCurrentProgress());
	    }

	    private long getCurrentProgress() {
	      return transferred;
	    }
	  }

	  private final ProgressCallback progressCallback;

	  public ProgressHttpEntityWrapper(HttpEntity entity,
	      ProgressCallback progressCallback) {
	    super(entity);
	    this.progressCallback = progressCallback;
	  }

	  @Override
	  public void writeTo(OutputStream out) throws IOException {
		  
		  OutputStream outStream = out;
		  // Skips wrapping an already counting stream, which would report every byte twice.
		  if (!(out instanceof ProgressFilterOutputStream)) {
		  
			  outStream = new ProgressHttpEntityWrapper.ProgressFilterOutputStream(out,
							progressCallback, getContentLength());
		  }

		  wrappedEntity.writeTo(outStream);
	  }
}
