/*
 * Reads the records of a log's store data files, block by block.
 */
package zalmerio.eye.data.store.file;

public class ZalmerioFileHandler {
}
