/*
 * Rewrites JSON events in a data-flow pipeline so that account references held as strings become
 * the JSON of the account they name. init reads the matching rules from the component
 * configuration, and transform(request) parses the event result, walks it with transformRecursive
 * and writes the rewritten JSON back. The walk copies every object and array it visits. It tracks
 * two paths: a full dotted path from the root, and a relative path that restarts at every inserted
 * account, so references inside an account resolve against that account. A reference list found
 * inside an object replaces the relative paths for that object and everything below it, and is
 * removed from the output.
 */
package zalmerio.eye.media;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalmerio.plugins.common.interfaces.dataflow.TransformDataFlowComponent;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.media.plugins.PluginAccount;
import zalmerio.eye.util.JSONUtil;

public class AccountRefDataFlowTransformer extends TransformDataFlowComponent {
    /**
     * Full dotted paths from the event root; each array level adds "[]", so the elements of
     * "items" are matched as "items[]".
     */
    private List<String> paths;
    /**
     * Paths relative to the nearest inserted account, or to the root. An entry written as "a.(b)"
     * replaces the whole enclosing object with the account, not just field b.
     */
    private List<String> relativePaths;
    /**
     * init never sets this list, and the task loop runs only while it is non-null.
     */
    private List<String> relativeTasksPaths;
    /**
     * Field names matched at any depth; a textual match replaces the whole enclosing object with
     * the account.
     */
    private List<String> keys;
    /**
     * Field names whose object value takes the place of the enclosing object.
     */
    private List<String> userDataKeys;
    /**
     * Dotted locations inside an object where an array of relative paths may be found.
     */
    private List<String> referenceAccounts;
    private List<String> referenceTasks;

    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * When configured, account lookups use only this map, keyed by the raw reference string.
     */
    protected JSONObject localAccounts = null;

    @Override
    public DataFlowComponentInitResponse init(DataFlowComponentInitRequest initRequest) {
        // If the parent init fails, that response is returned before the configuration is read,
        // and every rule list stays null.
        DataFlowComponentInitResponse initResponse = super.init(initRequest);

        if (!initResponse.isOK()) return initResponse;
        JSONObject conf = initRequest.getConf();
        // extractStringArray returns an empty list for an absent key, so after a successful init
        // every rule list is non-null; only localAccounts can stay null.
        this.keys = extractStringArray(conf, "keys");
        this.userDataKeys = extractStringArray(conf, "userDataKeys");
        this.paths = extractStringArray(conf, "paths");
        this.relativePaths=extractStringArray(conf,"relativePaths");
        this.localAccounts=(JSONObject) conf.get("localAccounts");
        this.referenceAccounts=extractStringArray(conf,"referenceAccounts");
        this.referenceTasks=extractStringArray(conf,"referenceTasks");
        return initResponse;
    }

    public DataFlowApplyResponse transform(DataFlowApplyRequest request) {
        DataFlowEvent event = request.getEvent();
        if (event != null) {
            Object result = event.getResult();
            if (result != null) {
                // The result is reparsed from its string form, so it can be either a JSON string
                // or an object whose toString yields JSON.
                JsonNode json = JSONUtil.objectifyToJsonNode(result.toString());
                json=transform(json);
                // The rewritten tree is stored back as a string. An event with no result is passed
                // on unchanged and without cloning.
                event.setResult(json.toString());
                return DataFlowApplyResponse.continueWithCloning(event);
            }
        }
        return DataFlowApplyResponse.continueWithoutCloning(event);
    }

    /**
     * Transforms the input JSON and replaces string fields of interest with corresponding account JSON objects.
     *
     * This method uses the configured paths and keys to identify fields
     * whose string values should be replaced. Reference lists found inside
     * an object override the configured relative paths for that object.
     *
     * @param input the original JSON input
     * @return transformed JsonNode where specific string nodes are replaced with full account objects
     */
    public JsonNode transform(JsonNode input) {
        return transformRecursive(input, "","",null);
    }

    /**
     * currentPath is the full path, currRelative the path since the last inserted account, and
     * prevRelativePaths a list inherited from an ancestor; null means the configured list applies.
     */
    private JsonNode transformRecursive(JsonNode node, String currentPath,String currRelative,List<String> prevRelativePaths) {
        // A failed account lookup arrives here as null and becomes JSON null, so a replaced field
        // ends up holding null.
        if(node==null)
            return NullNode.getInstance();
        List<String> relativePaths=prevRelativePaths != null ? prevRelativePaths : this.relativePaths;
        if (node.isObject()) {
            // Working on a copy keeps the caller's tree intact, including the reference array that
            // createReferenceAccounts removes.
            ObjectNode obj = (ObjectNode) node.deepCopy();

            //Recognize and create references to accounts, so that we can override existing ones.
            relativePaths=createReferenceAccounts(obj,prevRelativePaths);

            Iterator<Map.Entry<String, JsonNode>> fields = obj.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> entry = fields.next();
                String field = entry.getKey();
                JsonNode child = entry.getValue();

                // With currRelative "conn" and field "acc", relativePath is "conn.acc" and
                // relativePathPlus is "conn.(acc)". At the root both are just "acc".
                String fullPath = currentPath.isEmpty() ? field : currentPath + "." + field;
                String relativePath = currRelative.isEmpty() ? field : currRelative + "." + field;
                String relativePathPlus=currRelative.isEmpty() ? field : currRelative + ".(" + field + ")";
                boolean replaced=false;
                if(paths!=null) {
                    for (String path : paths) {
                        if (path.equals(fullPath) && child.isTextual()) {
                            JsonNode replacement = getAccountJson(child.asText());
                            // Recursing into the account with an empty relative path and no
                            // inherited list resolves the account's own references against the
                            // account.
                            obj.set(field, transformRecursive(replacement, fullPath,"",null));
                            replaced = true;
                            break;
                        }
                    }
                }
                if(!replaced && relativePath!=null){
                    for (String path : relativePaths) {
                        if (path.equals(relativePath) && child.isTextual()) {
                            JsonNode replacement = getAccountJson(child.asText());
                            obj.set(field, transformRecursive(replacement, fullPath,"",null));
                            replaced = true;
                            break;
                        }else if(path.equals(relativePathPlus) && child.isTextual()){
                            JsonNode replacement = getAccountJson(child.asText());
                            return transformRecursive(replacement, fullPath,"",null);
                        }
                    }
                }
                if(!replaced && relativeTasksPaths!=null){
                    for (String path : relativeTasksPaths) {
                        if (path.equals(relativePath) && child.isTextual()) {
                            JsonNode replacement = getTaskJson(child.asText());
                            obj.set(field, transformRecursive(replacement, fullPath,"",null));
                            replaced = true;
                            break;
                        }else if(path.equals(relativePathPlus) && child.isTextual()){
                            JsonNode replacement = getAccountJson(child.asText());
                            return transformRecursive(replacement, fullPath,"",null);
                        }
                    }
                }

                // Key matches are checked after the path rules, and the account replaces the
                // enclosing object rather than the field.
                if(!replaced && keys!=null) {
                    for (String key : keys) {
                        if (field.equals(key) && child.isTextual()) {
                            JsonNode replacement = getAccountJson(child.asText());
                            return transformRecursive(replacement, fullPath,"",null);
                        }
                    }
                }

                if(!replaced && userDataKeys != null) {
                    for (String key : userDataKeys) {
                        // The object under a user-data key replaces its parent and is walked with
                        // a fresh relative context.
                        if (field.equals(key) && child.isObject()) {
                            JsonNode replacement = child;
                            return transformRecursive(replacement, fullPath,"",null);
                        }
                    }
                }

                // With no rule matched, the child is walked with both paths extended and the
                // current relative list carried down.
                if(!replaced)
                    obj.set(field, transformRecursive(child, fullPath,relativePath,relativePaths));
            }
            return obj;
        } else if (node.isArray()) {
            ArrayNode array = (ArrayNode) node.deepCopy();
            for (int i = 0; i < array.size(); i++) {
                // Elements share the path suffix "[]". A string element whose lookup fails comes
                // back as JSON null, and the null check below then keeps the original string.
                JsonNode jsonNode = transformRecursive(array.get(i), currentPath +"[]",currRelative+ "[]",prevRelativePaths);
                if(jsonNode!=null && !jsonNode.isNull())
                    array.set(i, jsonNode);
            }
            return array;
        } else if (node.isTextual()) {
            // A bare string reached directly, such as an element at "ids[]", is matched against
            // the full and relative paths built by its parent.
            String fullPath=currentPath;
            String relativePath = currRelative;
            if(fullPath!=null && paths!=null) {
                for (String path : paths) {
                    if (path.equals(fullPath)) {
                        JsonNode replacement = getAccountJson(node.asText());
                        return transformRecursive(replacement, fullPath,"",null);
                    }
                }
            }
            if(relativePath!=null) {
                for (String path : relativePaths) {
                    if (path.equals(relativePath)) {
                        JsonNode replacement = getAccountJson(node.asText());
                        return transformRecursive(replacement, fullPath, "",null);
                    }

                }
            }
        }

        return node;
    }

    /**
     * Recognize and create references to accounts, so that we can override existing ones.
     *
     * @param obj the JSON object being processed
     * @param prevRelativePaths the relative paths inherited from the parent, may be null
     * @return the relative paths to use for this object
     */
    protected List<String> createReferenceAccounts(JsonNode obj, List<String> prevRelativePaths) {
        // Checks the configured referenceAccounts locations in obj, falling back to the inherited
        // list and then to the configured relativePaths.
        return createReferenceAssets(obj, relativePaths, referenceAccounts, prevRelativePaths);
    }

    protected List<String> createReferenceTasks(JsonNode obj, List<String> prevRelativePaths) {
        return createReferenceAssets(obj, relativeTasksPaths, referenceTasks, prevRelativePaths);
    }

    /**
     * The first reference location that resolves to an array wins. Its element texts become the
     * relative paths, and the array is removed from its parent. Example: with obj
     * {"meta":{"refs":["a.b"]}} and references ["meta.refs"], the method returns ["a.b"] and obj
     * becomes {"meta":{}}.
     */
    protected List<String> createReferenceAssets(JsonNode obj, List<String> relativePaths, List<String> references, List<String> prevRelativePaths) {
        if(references!=null && !references.isEmpty()) {
            for (String key : references) {
                JsonNode refObj = obj;
                JsonNode parent = null;
                String lastKey = null;

                for (String s : key.split("\\.")) {
                    // A step that is missing, or that reaches a node that is not an object, ends
                    // this location and moves on to the next one.
                    if (!refObj.has(s)) {
                        refObj = null;
                        break;
                    }
                    parent = refObj;
                    lastKey = s;
                    refObj = refObj.get(s);
                }

                if (refObj != null && refObj.isArray()) {
                    List<String> list = new ArrayList<>();
                    refObj.forEach(n -> list.add(n.asText()));

                    relativePaths = list;

                    if (parent != null && parent.isObject()) {
                        ObjectNode objNode = (ObjectNode) parent;
                        objNode.remove(lastKey);
                    }
                    return relativePaths;
                }
            }
        }

        // With no reference array found, a non-empty inherited list takes precedence over the
        // configured default.
        if(prevRelativePaths!=null && !prevRelativePaths.isEmpty())
            return prevRelativePaths;
        return relativePaths;
    }

    /**
     * Resolves an account JSON by ID or name from the address book, or from the local accounts when configured.
     *
     * @param accountKey the account ID or name
     * @return the account as a JsonNode, or null if not found
     */
    protected JsonNode getAccountJson(String accountKey){
        // An id lookup is tried first and a name lookup only if it fails, so a string that matches
        // one account's id and another's name resolves to the id match.
        Account acc = AddressBook.getInstance().getAccountById(accountKey);
        if(acc == null)
            acc = AddressBook.getInstance().getAccountByName(accountKey);

        JSONObject obj = null;
        boolean isPlugin=false;
        // Only plugin accounts yield JSON here, taken from their user data; other account types
        // give null unless they appear in localAccounts.
        if(acc instanceof PluginAccount){
            PluginAccount pa = (PluginAccount) acc;
            obj = pa.getUserData();
            isPlugin = true;
        }
        if(localAccounts!=null) {
            // When localAccounts is set it decides the result on its own: a key absent from it
            // gives null even if the address book holds the account.
            obj = (JSONObject) localAccounts.get(accountKey);
        }

        if (obj != null) {
            try {
                // The JSONObject is converted into a Jackson tree through its string form, and any
                // parse failure is rethrown unchecked.
                return mapper.readTree(obj.toString());
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    protected JsonNode getTaskJson(String taskKey){
        // The task is looked up by id, then by name. A JSON result is produced only when
        // localAccounts has an entry for the key, and it is the task that is serialized, not that
        // entry.
        XpoTask task = XpoTaskManager.getInstance().getXpoTaskById(taskKey);
        if(task == null)
            task = XpoTaskManager.getInstance().getXpoTaskByName(taskKey);

        JSONObject obj = null;

        if(localAccounts!=null) {
            obj = (JSONObject) localAccounts.get(taskKey);
        }

        if (obj != null) {
            try {
                String s = mapper.writeValueAsString( task);
                return mapper.readTree(s);
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    /**
     * Converts a JSON array to a List of strings.
     *
     * @param json the parent JSONObject
     * @param key  the key of the array in the object
     * @return a list of string values
     */
    public static List<String> extractStringArray(JSONObject json, String key) {
        // A missing or non-array value gives a new empty list. Each element is converted with
        // toString, so a number such as 5 becomes "5".
        Object raw = json.get(key);
        if (raw instanceof JSONArray) {
            return (List<String>) ((JSONArray) raw).stream().map(Object::toString).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    public String getName() {
        return "accountRef";
    }

}
