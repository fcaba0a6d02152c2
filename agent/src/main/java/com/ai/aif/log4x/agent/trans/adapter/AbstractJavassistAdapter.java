/*
 * Wraps chosen methods of a class being transformed with generated Javassist source. Each target
 * method is renamed with a suffix and made private, and a copy under the old name gets a body that
 * runs subclass hook code around a call to the renamed method. accept drives the work for one
 * class: it calls addSomething, merges configured headers with those from
 * getInjectedMethodHeaders, then resolves, renames, builds and adds a wrapper for each header,
 * reporting each outcome to the optional listener. The generated body keeps a boolean success flag
 * that every catch block clears before rethrowing. Subclasses supply the hook text and read
 * per-class settings through the namespaced attribute map.
 */
package com.ai.aif.log4x.agent.trans.adapter;

import com.ai.aif.log4x.agent.deps.com.alibaba.fastjson.JSONObject;
import com.ai.aif.log4x.agent.deps.javassist.CannotCompileException;
import com.ai.aif.log4x.agent.deps.javassist.CtClass;
import com.ai.aif.log4x.agent.deps.javassist.CtMethod;
import com.ai.aif.log4x.agent.deps.javassist.CtNewMethod;
import com.ai.aif.log4x.agent.deps.javassist.Modifier;
import com.ai.aif.log4x.agent.deps.javassist.NotFoundException;
import com.ai.aif.log4x.agent.deps.logging.tinylog.Logger;
import com.ai.aif.log4x.agent.trans.TransformListener;
import com.ai.aif.log4x.agent.trans.TransformMethodInfo;
import com.ai.aif.log4x.agent.util.WrappedStringBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractJavassistAdapter implements JavassistAdapter {

    protected static String ATTR_STACK = "stack";

    protected static String ATTR_PS = "ps";

    protected static String ATTR_CALL_TYPE = "callType";

    /**
     * Suffix added to the renamed original method; finding a declared method that already has it
     * makes parseMethodFromStr reject the header as already changed.
     */
    private static final String METHOD_POSTFIX = "$Log4x";

    /**
     * Name of the boolean local declared in every generated wrapper; each catch block sets it
     * false, and the default addAfterInvoke refers to the literal isSuccess, which matches this
     * value.
     */
    protected static String CALL_FLAG = "isSuccess";

    /**
     * Headers from configuration; while this stays null or empty, only the headers returned by
     * getInjectedMethodHeaders are wrapped.
     */
    private List<TransformMethodInfo> methods;

    private TransformListener listener;

    /**
     * Maps namespace to its key/value map; a null namespace is stored as "class", which is what
     * every getClassAttr helper reads.
     */
    private Map<String,Map<String,Object>> attrs = new HashMap<String,Map<String,Object>>();

    /**
     * A null argument is ignored, so any earlier list stays in force.
     */
    @Override
    public void setMethodHeaderToInject(List<TransformMethodInfo> methods) {
        if (methods != null) {
            this.methods = methods;
        }
    }

    @Override
    public void setListener(TransformListener listener) {
        this.listener = listener;
    }

    /**
     * A NotFoundException for one header is logged and that header is skipped so the rest
     * continue; any other exception stops the loop and is rethrown with the header and the body
     * built so far.
     */
    @Override
    public void accept(CtClass ctClass) throws Exception {
        addSomething(ctClass);
        String[] methodHeadersFromCode = getInjectedMethodHeaders();
        for (String methodHeader : mergeMethodHeaders(methodHeadersFromCode)) {
            // A fresh buffer for each header, so a failure message carries only this header's
            // generated text.
            StringBuilder body = new StringBuilder();
            try {
                CtMethod newMethod = renameMethod(ctClass, methodHeader);

                // newMethod carries the original name, so adding the suffix gives the name of the
                // renamed original that the wrapper calls.
                String rawMethodName = newMethod.getName().concat(METHOD_POSTFIX);
                String type = newMethod.getReturnType().getName();
                CtClass[] paramsType = newMethod.getParameterTypes();
                // Every entry starts null; addBeforeInvoke may fill one with a replacement
                // variable name for that argument, and handleParam turns the array into the
                // argument list of the inner call.
                String[] paramsName = new String[paramsType.length];

                body.append("{\n");

                String beforeCode = addBeforeInvoke(newMethod, paramsName);
                body.append(beforeCode == null ? "" : beforeCode);

                // result$this holds the inner call's return value; it is declared only for
                // non-void methods, and the same name is handed to addAfterInvoke.
                body.append("void".equals(type) ? "" : (type + " result$this; \n"));

                // 设置成功的默认值
                body.append("boolean "+CALL_FLAG+" = true;\n");
                body.append("try {\n");
                body.append("void".equals(type) ? "" : "  result$this = ");
                body.append(rawMethodName).append("(").append(handleParam(paramsName)).append(");\n");
                body.append("}\n");

                // The after text is requested here, before the catch hooks are called, but it is
                // appended only after all catch blocks; because every catch rethrows, it runs only
                // when the inner call returns normally.
                String afterCode = addAfterInvoke(newMethod, type, "result$this");
                afterCode = afterCode == null ? "" : afterCode;

                // One catch clause for each declared exception type, in declaration order,
                // followed by one for RuntimeException.
                CtClass[] exClzes = newMethod.getExceptionTypes();
                List<String> exNames = new ArrayList<String>();
                for (CtClass exClz : exClzes) {
                    exNames.add(exClz.getName());
                }
                // 未声明的运行时异常同样标记失败
                exNames.add("java.lang.RuntimeException");

                for (String exName : exNames) {
                    body.append("catch (").append(exName).append(" e){\n");

                    // 如果异常了标记失败
                    body.append("  "+CALL_FLAG+" = false;\n");

                    String exCode = addInExceptionCatch(newMethod, exName, "e");
                    exCode = exCode == null ? "" : exCode;
                    body.append(exCode);
                    // Rethrowing the same object lets callers see the same exception they would
                    // see without the wrapper.
                    body.append("  throw e;\n");
                    body.append("}\n");
                }
                body.append(afterCode);

                // 避免直接返回的场景
                if(!"void".equals(type)){
                    body.append("\nreturn result$this;\n");
                }
                body.append("}\n");
                Logger.debug("\n"+methodHeader + "\n" + body.toString());

                // setBody compiles the source against the class, so a syntax error in hook text
                // surfaces here as CannotCompileException and aborts accept through the general
                // catch.
                newMethod.setBody(body.toString());
                // Until it is added here, the copy is detached from the class; it takes over the
                // original name while the renamed original stays private.
                ctClass.addMethod(newMethod);
                if (listener != null) {
                    listener.onTransformSuccess(methodHeader);
                }
            } catch (NotFoundException e1) {
                Logger.error(e1, "Method {} not found in {}", methodHeader, ctClass.getName());
                if (listener != null) {
                    listener.onTransformFailed(methodHeader, e1);
                }
            } catch (Exception e2) {
                if (listener != null) {
                    listener.onTransformFailed(methodHeader, e2);
                }
                throw new Exception("<" + methodHeader + "> error " + e2.getMessage() + " in " + body.toString(), e2);
            }
        }
    }

    /**
     * Configured headers come first, then any code header not already listed. A configured header
     * that equals a code header and is marked overwrite is dropped in the first pass, so the code
     * copy is added in the second. Example: configured [A overwrite, B] and code [A, C] give [B,
     * A, C]; with A not marked overwrite they give [A, B, C]. Repeats within the configured list
     * are kept.
     */
    private List<String> mergeMethodHeaders(String[] methodHeadersFromCode) {
        List<String> methodHeaderListFromCode = Arrays.asList(methodHeadersFromCode);
        // With no configured headers, the code headers come back as the fixed-size list view from
        // Arrays.asList.
        if(methods ==null || methods.size() == 0){
            return methodHeaderListFromCode;
        }
        List<String> methodHeaders = new ArrayList<String>();
        for (TransformMethodInfo method : methods) {
            String methodHeader = method.getMethodHeader();
            boolean overwrite = method.isOverwrite();
            boolean include = true;
            for (String mh : methodHeadersFromCode) {
                if (mh.equals(methodHeader)) {
                    if (overwrite) {
                        include = false;
                    }
                }
            }
            if(include){
                methodHeaders.add(methodHeader);
            }
        }
        for (String mh : methodHeaderListFromCode) {
            // 配置中已有的方法只转换一次
            if (!methodHeaders.contains(mh)) {
                methodHeaders.add(mh);
            }
        }
        return methodHeaders;
    }

    protected abstract String[] getInjectedMethodHeaders();

    protected abstract String addInExceptionCatch(CtMethod method, String exceptionName, String varName);

    /**
     * The default ignores the name array, so it stays all null and the wrapper forwards its
     * arguments as $$.
     */
    protected String addBeforeInvoke(CtMethod method, String[] newParamNames) {
        return addBeforeInvoke(method);
    }

    protected abstract String addBeforeInvoke(CtMethod method);

    /**
     * The default after code ends the trace and passes the success flag, which is still true here
     * because every failing path has already rethrown.
     */
    protected String addAfterInvoke(CtMethod method, String retType, String retName) {
        WrappedStringBuilder buf = new WrappedStringBuilder();
        buf.appendln("  com.ai.aif.log4x.Log4xManager.client().finishTrace(isSuccess);");
        return buf.toString();
    }

    /**
     * transform for null params the body of parameter$1, parameter$2 etc.
     *
     * @param paramsName name of params, null means not referenced.
     * @return new parameters
     */
    private String handleParam(String[] paramsName) {
        // make up Object[] for $$
        boolean allNull = true;
        // Example: [null, "p2"] yields "$1,p2". When every entry is null, including the
        // zero-parameter case, it returns $$ instead; this also keeps deleteCharAt away from an
        // empty builder.
        StringBuilder builder = new StringBuilder();
        for (int i = 1; i <= paramsName.length; i++) {
            if (paramsName[i - 1] == null) {
                builder.append("$").append(i).append(",");
            } else {
                builder.append(paramsName[i - 1]).append(",");
                allNull = false;
            }
        }
        if (allNull) {
            return "$$";
        }
        return builder.deleteCharAt(builder.length() - 1).toString();
    }


    /**
     * Per-class hook run once at the start of accept, before any header is resolved; empty by
     * default.
     */
    protected void addSomething(CtClass ctClass) {

    }

    /**
     * Leaves the class with the original body under the suffixed name, now private, and returns a
     * detached copy under the original name whose body accept then replaces.
     */
    private CtMethod renameMethod(CtClass ctClass, String methodHeader)
            throws NotFoundException, CannotCompileException {
        CtMethod method = parseMethodFromStr(ctClass, methodHeader);
        // resolve the types before renaming, so that a type not found leaves the method as it is
        method.getReturnType();
        method.getExceptionTypes();
        String methodName = method.getName();
        method.setName(methodName.concat(METHOD_POSTFIX));
        // copy and add new method
        CtMethod newMethod = CtNewMethod.copy(method, methodName, ctClass, null);
        // make original method private
        method.setModifiers((method.getModifiers() & ~Modifier.PUBLIC & ~Modifier.PROTECTED) | Modifier.PRIVATE);
        return newMethod;
    }

    /**
     * A header without "(" is a bare name looked up by name alone. Otherwise the header, with a
     * semicolon added if missing, is compiled by CtMethod.make only to read its name and parameter
     * types. If the class already declares the suffixed method, the header is rejected with
     * NotFoundException, so a class is not wrapped twice; otherwise the unsuffixed method is
     * returned.
     */
    private static CtMethod parseMethodFromStr(CtClass declare, String methodHeader) throws CannotCompileException, NotFoundException {
        CtClass[] paramCtClass = null;
        String identifier;
        if (!methodHeader.contains("(")) {
            // without parameter
            identifier = methodHeader.trim();
        } else {
            if (!methodHeader.endsWith(";")) {
                methodHeader = methodHeader + ";";
            }
            CtMethod method = CtMethod.make(methodHeader,declare);
            identifier = method.getName();
            paramCtClass = method.getParameterTypes();
        }

        // The try only probes for the suffixed method; reaching the throw after it means the probe
        // found one.
        try{
            if (paramCtClass == null) {
                declare.getDeclaredMethod(identifier.concat(METHOD_POSTFIX));
            } else {
                declare.getDeclaredMethod(identifier.concat(METHOD_POSTFIX), paramCtClass);
            }
        }catch(NotFoundException ignored){
            if (paramCtClass == null) {
                return declare.getDeclaredMethod(identifier);
            } else {
                return declare.getDeclaredMethod(identifier, paramCtClass);
            }
        }
        throw new NotFoundException("The method " + methodHeader + " has been changed already.");
    }

    /**
     * Creates the namespace map on first use; setting an existing key overwrites its value.
     */
    @Override
    public void setAttribute(String namespace,String key,Object value) {
        namespace = namespace==null?"class":namespace;
        if(!attrs.containsKey(namespace)){
            attrs.put(namespace, new HashMap<String, Object>());
        }
        attrs.get(namespace).put(key, value);
    }

    /**
     * For an unknown namespace this also creates an empty map as a side effect; it returns null
     * for an absent key and for a key stored with null.
     */
    @Override
    public Object getAttribute(String namespace,String key) {
        namespace = namespace == null ? "class" : namespace;
        if (!attrs.containsKey(namespace)) {
            attrs.put(namespace, new HashMap<String, Object>());
        }
        return attrs.get(namespace).get(key);
    }

    protected Object getClassAttribute(String key) {
        return getAttribute(null, key);
    }

    /**
     * A key stored with a null value counts as absent.
     */
    protected boolean hasClassAttribute(String key) {
        return getAttribute(null, key) != null;
    }

    protected String getClassAttrString(String key){
        Object value = getAttribute(null, key);
        return value != null ? value.toString() : "";
    }

    /**
     * Number values are truncated by intValue (3.9 gives 3); strings are parsed, and a malformed
     * one is logged and gives 0; Boolean gives 1 or 0; null or any other type gives 0.
     */
    protected int getClassAttrInteger(String key){
        Object value = getAttribute(null, key);
        int intValue = 0;
        if (value instanceof Number) {
            intValue = ((Number) value).intValue();
        }else if(value instanceof String){
            try {
                intValue = Integer.valueOf((String)value).intValue();
            } catch (NumberFormatException e) {
                Logger.error(e,"Casting string[{}] to int is error",value);
            }
        }else if(value instanceof Boolean){
            intValue = ((Boolean)value).booleanValue() ? 1:0;
        }
        return intValue;
    }

    /**
     * Same conversion rules as the int variant, except that Number values are widened by
     * doubleValue and not truncated.
     */
    protected double getClassAttrDouble(String key){
        Object value = getAttribute(null, key);
        double doubleValue = 0;
        if (value instanceof Number) {
            doubleValue = ((Number) value).doubleValue();
        }else if(value instanceof String){
            try {
                doubleValue = Double.valueOf((String)value).doubleValue();
            } catch (NumberFormatException e) {
                Logger.error(e,"Casting string[{}] to double is error",value);
            }
        }else if(value instanceof Boolean){
            doubleValue = ((Boolean)value).booleanValue() ? 1:0;
        }
        return doubleValue;
    }

    /**
     * Returns null when the key is absent; a stored value of another type throws
     * ClassCastException.
     */
    protected JSONObject getClassAttr(String key){
        return (JSONObject)getAttribute(null, key);
    }

    protected String getClassDotMethod(CtMethod method){
        return method.getDeclaringClass().getName() + "."+ method.getName();
    }

    /**
     * The default applies only when the key is absent or stored with null.
     */
    protected String getClassAttrStr(String key,String defaultValue){
        if (hasClassAttribute(key)) {
            return getClassAttrString(key);
        }
        return defaultValue;
    }

    /**
     * The default applies only when the key is absent; a present but malformed value still yields
     * 0.
     */
    protected int getClassAttrInteger(String key,int defaultValue){
        if (hasClassAttribute(key)) {
            return getClassAttrInteger(key);
        }
        return defaultValue;
    }

    protected double getClassAttrDouble(String key,double defaultValue){
        if (hasClassAttribute(key)) {
            return getClassAttrDouble(key);
        }
        return defaultValue;
    }

    /**
     * Builds one source statement. Example: vName "span", declaring class com.x.Foo and method bar
     * give
     * span.setServiceName(com.ai.aif.log4x.util.ClassUtils.getAbbreviatedName(com.x.Foo.class, 20)
     * + ".bar");
     */
    protected String serviceNameSetting(String vName, CtMethod method){
        return vName + ".setServiceName(com.ai.aif.log4x.util.ClassUtils." +
                "getAbbreviatedName("+ method.getDeclaringClass().getName() +".class, 20) + \"."+method.getName()+"\");";
    }



}
