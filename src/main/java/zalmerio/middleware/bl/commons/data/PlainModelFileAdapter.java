/*
 * Reads the JSON file at the given path into a list of DataItemModel through JSONUtil.
 */
package zalmerio.middleware.bl.commons.data;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

import zalmerio.eye.util.JSONUtil;

public class PlainModelFileAdapter implements FileListAdapter<DataItemModel> {

    @Override
    public List<DataItemModel> fetchItems(String path) {
         // The anonymous subclass keeps the full List<DataItemModel> type at runtime, so Jackson
         // can bind each element.
         TypeReference<List<DataItemModel>> tr = new TypeReference<List<DataItemModel>>() {};
         return JSONUtil.readFromFile(tr, path);
    }

}
