/*
 * Names the webMethods flow classes to instrument and, for each, the one method and the parameter
 * types to target. classDefList gives the eight names in dotted form, and classDefListNative gives
 * the same names in slash-separated JVM internal form, in the same order. MethodIdentifier holds a
 * read-only table keyed by class name plus "_" plus method name. Each value is a two-element list:
 * the method name, then a ";"-joined string of parameter type names.
 */
package wm.bci.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClassDefs {

    public final static String FLOWSTATE = "com.wm.lang.flow.FlowState";
    public final static String FLOWRETRY = "com.wm.lang.flow.FlowRetry";
    public final static String FLOWINVOKE = "com.wm.lang.flow.FlowInvoke";
    public final static String FLOWMAPINVOKE = "com.wm.lang.flow.FlowMapInvoke";
    public final static String FLOWMAPSET = "com.wm.lang.flow.FlowMapSet";
    public final static String FLOWMAPCOPY = "com.wm.lang.flow.FlowMapCopy";
    public final static String FLOWMAPDELETE = "com.wm.lang.flow.FlowMapDelete";
    public final static String FLOWMAPFOREACH = "com.wm.lang.flow.FlowMapForEach";
    public final static String FLOWELEMENT = "com.wm.lang.flow.FlowElement";
    public final static String IDATA = "com.wm.data.IData";
    public final static String LOOP = "loop";
    public final static String MARK_DELETE = "markDelete";
    public final static String COPY = "copy";
    public final static String SET = "set";
    public final static String INVOKE_SERVICE = "invokeService";
    public final static String INVOKE = "invoke";
    public final static String POP = "pop";
    public final static String INVOKE_NODE = "invokeNode";
    public final static String PUSH = "push";

    public final static String SEPARATOR = "_";
    public static List<String> classDefList() {

        // Arrays.asList returns a fixed-size list, so callers can read and search it but cannot
        // add or remove entries. Initializer matches Class.getName() values against it.
        return Arrays.asList(FLOWSTATE, FLOWRETRY, FLOWINVOKE, FLOWMAPINVOKE, FLOWMAPSET, FLOWMAPCOPY, FLOWMAPDELETE,
            FLOWMAPFOREACH);
    }
    
    public static List<String> classDefListNative() {
        
        // A new mutable list is built on every call. Each entry has its dots replaced by slashes,
        // so com.wm.lang.flow.FlowState becomes com/wm/lang/flow/FlowState.
        List<String> tempList = new ArrayList<>();
        
        tempList.add(convertToNative(FLOWSTATE));
        tempList.add(convertToNative(FLOWRETRY));
        tempList.add(convertToNative(FLOWINVOKE));
        tempList.add(convertToNative(FLOWMAPINVOKE));
        tempList.add(convertToNative(FLOWMAPSET));
        tempList.add(convertToNative(FLOWMAPCOPY));
        tempList.add(convertToNative(FLOWMAPDELETE));
        tempList.add(convertToNative(FLOWMAPFOREACH));
        
        return tempList;
    }
    
    private static String convertToNative(String clazz) {
        return clazz.replace(".", "/");
    }
    
    public static class MethodIdentifier {

        public static final String METHOD_SEPARATOR = ";";

        private static Map<String, List<String>> methodInfo;
        static {
            Map<String, List<String>> map = new HashMap<>();

            // Keys join class and method with SEPARATOR, so this key is
            // com.wm.lang.flow.FlowState_invokeNode. Its value is the list ["invokeNode",
            // "com.wm.lang.flow.FlowElement"].
            map.put(FLOWSTATE + SEPARATOR + "invokeNode", Arrays.asList(INVOKE_NODE, FLOWELEMENT));
            // pop is stored with an empty parameter string.
            map.put(FLOWSTATE + SEPARATOR + "pop", Arrays.asList(POP, ""));

            map.put(FLOWRETRY + SEPARATOR + "invoke", Arrays.asList(INVOKE, FLOWSTATE));

            map.put(FLOWINVOKE + SEPARATOR + "invoke", Arrays.asList(INVOKE, FLOWSTATE));

            map.put(FLOWMAPINVOKE + SEPARATOR + "invokeService",
                Arrays.asList(INVOKE_SERVICE, IDATA + METHOD_SEPARATOR + FLOWSTATE));

            // Multi-parameter entries join types with ";", so this value is ["set",
            // "com.wm.data.IData;com.wm.data.IData;com.wm.lang.flow.FlowState"].
            map.put(FLOWMAPSET + SEPARATOR + "set",
                Arrays.asList(SET, IDATA + METHOD_SEPARATOR + IDATA + METHOD_SEPARATOR + FLOWSTATE));

            map.put(FLOWMAPCOPY + SEPARATOR + "copy",
                Arrays.asList(COPY, IDATA + METHOD_SEPARATOR + IDATA + METHOD_SEPARATOR + IDATA));

            map.put(FLOWMAPDELETE + SEPARATOR + "markDelete", Arrays.asList(MARK_DELETE, IDATA));

            map.put(FLOWMAPFOREACH + SEPARATOR + "loop", Arrays.asList(LOOP, FLOWSTATE));


            // The unmodifiable view makes any later put throw, so the table is fixed once the
            // class is initialized.
            methodInfo = Collections.unmodifiableMap(map);
        }

        /**
         * Takes the full key (class name, separator and method name), not the bare class name. For
         * an unknown key, get returns null and get(0) throws NullPointerException.
         */
        public static String getMethodName(String clazz) {
            return methodInfo.get(clazz).get(0);
        }

        /**
         * Scans the entry for an element equal to methodName and returns the parameter string at
         * index 1, or null if nothing matches. For example, key com.wm.lang.flow.FlowInvoke_invoke
         * with "invoke" returns com.wm.lang.flow.FlowState. An unknown key throws
         * NullPointerException in the loop.
         */
        public static String getParams(String clazz, String methodName) {
            List<String> list = methodInfo.get(clazz);
            for (String entry : list) {
                if (entry.equals(methodName)) {
                    return list.get(1);
                }
            }
            return null;
        }
    }
}
