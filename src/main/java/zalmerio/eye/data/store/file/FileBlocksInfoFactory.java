/*
 * Creates a block-info container for a given format version byte.
 */
package zalmerio.eye.data.store.file;

public interface FileBlocksInfoFactory {

	IFileBlocksInfo create(byte version);
}
