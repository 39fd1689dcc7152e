// Replacement for the outside disk cache package, which no registry serves: a thin layer over the
// served DiskLruCache (one value per entry) with the calls the chat cache makes.
package diskcache;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DiskCache {
  private static final int APP_VERSION = 1;
  private static final long MAX_SIZE = 10 * 1024 * 1024;

  private final DiskLruCache cache;

  private DiskCache(DiskLruCache cache) {
    this.cache = cache;
  }

  public static DiskCache open(File directory) throws IOException {
    return new DiskCache(DiskLruCache.open(directory, APP_VERSION, 1, MAX_SIZE));
  }

  /** Returns the entry's snapshot, or null when there is none. */
  public Snapshot get(String key) throws IOException {
    DiskLruCache.Snapshot snapshot = cache.get(key);
    return snapshot != null ? new Snapshot(snapshot) : null;
  }

  /** Returns an editor for the entry, or null while another edit of it is open. */
  public Editor edit(String key) throws IOException {
    DiskLruCache.Editor editor = cache.edit(key);
    return editor != null ? new Editor(editor) : null;
  }

  /** Removes the entry; false when it is still there afterwards (being edited), true when there was none. */
  public boolean remove(String key) throws IOException {
    if (cache.remove(key)) {
      return true;
    }
    try (DiskLruCache.Snapshot snapshot = cache.get(key)) {
      return snapshot == null;
    }
  }

  public static final class Snapshot {
    private final DiskLruCache.Snapshot snapshot;

    Snapshot(DiskLruCache.Snapshot snapshot) {
      this.snapshot = snapshot;
    }

    public InputStream getInputStream() {
      return snapshot.getInputStream(0);
    }
  }

  public static final class Editor {
    private final DiskLruCache.Editor editor;

    Editor(DiskLruCache.Editor editor) {
      this.editor = editor;
    }

    public OutputStream newOutputStream() throws IOException {
      return editor.newOutputStream(0);
    }

    public void commit() throws IOException {
      editor.commit();
    }
  }
}
