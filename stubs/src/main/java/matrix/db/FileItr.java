// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

/** Walks a file list: next() moves on and says whether there is a file, obj() gives it. */
public class FileItr {

    private final FileList list;
    private int index = -1;

    public FileItr(FileList list) {
        this.list = list == null ? new FileList() : list;
    }

    public boolean next() {
        if (index < list.size()) {
            index++;
        }
        return index < list.size();
    }

    public File obj() {
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }
}
