// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

/** Visual settings given when revising or creating; the store keeps none. */
public class Visuals {

    private Visuals() {
    }
}
