/*
 * An index engine's indexing side (writes the indexes searched by its SearchAdapter).
 */
package zalmerio.eye.data.index.adapters;

public abstract class IndexAdapter {
}
