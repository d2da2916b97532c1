/*
 * Closeable adapter around a Resource: close forwards once and then drops the reference, so
 * repeated close calls and a null resource do nothing.
 */
package support.io;

import java.io.Closeable;

import resource.Resource;

public class ResourceWrapper implements Closeable {
  private Resource delegate;

  public ResourceWrapper(Resource cursor) {
    this.delegate = cursor;
  }

  @Override
  public void close() {
    if (delegate != null) {
      try {
        delegate.close();
      } finally {
        // Cleared in finally, so a close that throws is not attempted again.
        delegate = null;
      }
    }
  }

}
