/*
 * Serializable request object, built through the Lombok builder, that the file list producer sends
 * as message data. It names the directory to list, a list mode and optional filter settings.
 */
package zalmerio.eye.messaging.producers.browse;

import java.io.FileFilter;
import java.io.Serializable;

import lombok.Builder;
import lombok.Data;
import zalmerio.eye.data.util.FileFilterConfiguration;

/**
 * File list request to create a filelist request
 */
@Builder
@Data
public class FileListRequest implements Serializable {

    /**
     * folder to list
     */
    String directory;
    /**
     * File list mode
     */
    int mode;
    /**
     * Configuration for the filter
     */
    FileFilterConfiguration fileFilterConfiguration;

    /**
     * Filter to filter the list files
     */
    FileFilter fileFilter;

    String traversalConfig;

    private static final long serialVersionUID = -2122878792610813810L;
}
