/*
 * Performs the same wrap-and-rename transformation as AbstractJavassistAdapter, but uses its own
 * suffix $LOG4X and leaves all four code hooks abstract and public. accept runs addSomething,
 * merges configured and code headers, then for each header renames the original to a private
 * suffixed method. It builds a wrapper body of before code, a try around the inner call, one
 * rethrowing catch per declared exception plus RuntimeException, and after code, and adds the
 * wrapper under the old name. The body keeps no success flag, and the after hook is asked for its
 * text after the catch hooks.
 */
package com.ai.aif.log4x.agent.trans.adapter.impl;

import com.ai.aif.log4x.agent.deps.javassist.CannotCompileException;
import com.ai.aif.log4x.agent.deps.javassist.CtClass;
import com.ai.aif.log4x.agent.deps.javassist.CtMethod;
import com.ai.aif.log4x.agent.deps.javassist.CtNewMethod;
import com.ai.aif.log4x.agent.deps.javassist.Modifier;
import com.ai.aif.log4x.agent.deps.javassist.NotFoundException;
import com.ai.aif.log4x.agent.deps.logging.tinylog.Logger;
import com.ai.aif.log4x.agent.trans.TransformListener;
import com.ai.aif.log4x.agent.trans.TransformMethodInfo;
import com.ai.aif.log4x.agent.trans.adapter.JavassistAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbsJavassistParamAdapter implements JavassistAdapter {

    public static String ATTR_STACK = "stack";
    public static String ATTR_PS = "ps";

    public static String ATTR_CALL_TYPE = "callType";

    /**
     * Upper-case suffix; the already-changed check in parseMethodFromStr looks only for this exact
     * spelling.
     */
    private static final String METHOD_POSTFIX = "$LOG4X";

    private List<TransformMethodInfo> methods;

    private TransformListener listener;

    /**
     * Maps namespace to its key/value map; a null namespace is stored as "class", which the
     * getClassAttr helpers read.
     */
    private Map<String,Map<String,Object>> attrs = new HashMap<String,Map<String,Object>>();

    /**
     * A null argument is ignored, leaving any earlier list in force.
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
     * A NotFoundException for one header is logged and that header is skipped; any other exception
     * ends the loop and is rethrown with the header and the partial body.
     */
    @Override
    public void accept(CtClass ctClass) throws Exception {
        addSomething(ctClass);
        String[] methodHeadersFromCode = getInjectedMethodHeaders();
        for (String methodHeader : mergeMethodHeaders(methodHeadersFromCode)) {
            StringBuilder body = new StringBuilder();
            try {
                CtMethod newMethod = switchMethodByHeader(ctClass, methodHeader);

                // newMethod has the original name, so adding the suffix names the renamed original
                // that the wrapper calls.
                String rawMethodName = newMethod.getName().concat(METHOD_POSTFIX);
                String type = newMethod.getReturnType().getName();
                CtClass[] paramsType = newMethod.getParameterTypes();

                // Entries start null; addBeforeInvoke may set a replacement variable name for an
                // argument, and handleParam builds the inner call's arguments from this array.
                String[] paramsName = new String[paramsType.length];

                body.append("{\n");
                String before = addBeforeInvoke(newMethod, paramsName);
                body.append(before == null ? "" : before);

                // result$this is declared only for non-void methods and is the name passed to
                // addAfterInvoke.
                body.append("void".equals(type) ? "" : (type + " result$this; \n"));
                body.append(" try{\n");
                body.append("void".equals(type) ? "" : " result$this = ");
                body.append(rawMethodName).append("(").append(handleParam(paramsName)).append(");\n");
                body.append(" } \n");

                // Catch clauses follow the declared exception order, with RuntimeException added
                // last.
                CtClass[] exClzes = newMethod.getExceptionTypes();
                List<String> exNames = new ArrayList<String>();
                for (CtClass exClz : exClzes) {
                    exNames.add(exClz.getName());
                }
                // 未声明的运行时异常同样交给异常扩展点
                exNames.add("java.lang.RuntimeException");
                for (String exName : exNames) {
                    body.append("catch (").append(exName).append(" e){\n");
                    String exCode = addInExceptionCatch(newMethod, exName, "e");
                    body.append(exCode == null ? "" : exCode);
                    body.append("    throw e;\n");
                    body.append(" }\n");
                }

                // Every catch block rethrows, so this after text runs only when the inner call
                // returns normally.
                String after = addAfterInvoke(newMethod, type, "result$this");
                body.append(after == null ? "" : after);

                // 避免直接返回的场景
                if(!"void".equals(type)){
                    body.append("\nreturn result$this;\n");
                }
                body.append("}");
                Logger.debug(methodHeader + "\n" + body.toString());

                // The source is compiled here; an error in hook text becomes
                // CannotCompileException and aborts accept.
                newMethod.setBody(body.toString());

                ctClass.addMethod(newMethod);

                if (listener != null) {
                    listener.onTransformSuccess(methodHeader);
                }
            } catch (NotFoundException e1) {
                Logger.error(e1, "Error method {} not found in {}", methodHeader, ctClass.getName());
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
     * Configured headers come first, then code headers not already listed; a configured header
     * that equals a code header and is marked overwrite is skipped in the first pass, so the code
     * copy is added later. Example: configured [A overwrite, B] and code [A, C] give [B, A, C].
     */
    private List<String> mergeMethodHeaders(String[] methodHeadersFromCode) {
        List<String> methodHeaderListFromCode = Arrays.asList(methodHeadersFromCode);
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

    /**
     * transform for null params the body of parameter$1, parameter$2 etc.
     *
     * @param paramsName name of params, null means not referenced.
     * @return new parameters
     */
    private String handleParam(String[] paramsName) {
        // make up Object[] for $$
        boolean allNull = true;
        // Example: [null, "p2"] yields "$1,p2"; if every entry is null, zero parameters included,
        // it returns $$ and never trims an empty builder.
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
     * Hook run once per class before any header; it may throw, and a throw here aborts accept
     * before any method is touched.
     */
    protected void addSomething(CtClass ctClass) throws Exception{

    }

    /**
     * Keeps the original body under the suffixed name as a private method and returns a detached
     * copy under the original name for accept to rewrite and add.
     */
    private CtMethod switchMethodByHeader(CtClass ctClass, String methodHeader)
            throws NotFoundException, CannotCompileException {
        CtMethod method = parseMethodFromStr(ctClass, methodHeader);
        method.getGenericSignature();
        // resolve the types before renaming, so that a type not found leaves the method as it is
        method.getReturnType();
        method.getExceptionTypes();
        String methodName = method.getName();
        method.setName(methodName.concat(METHOD_POSTFIX));
        // copy and add a new method
        CtMethod newMethod = CtNewMethod.copy(method, methodName, ctClass, null);
        method.setModifiers((method.getModifiers() & ~Modifier.PUBLIC & ~Modifier.PROTECTED) | Modifier.PRIVATE);
        return newMethod;
    }

    /**
     * A bare name is looked up by name alone; a header with "(" is compiled only to read its name
     * and parameter types. An existing suffixed method makes it throw NotFoundException, so a
     * class is not wrapped twice.
     */
    private static CtMethod parseMethodFromStr(CtClass declare, String methodHeader) throws CannotCompileException,
            NotFoundException {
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
        // Probe only: reaching the throw below means the suffixed method already exists.
        try {
            if (paramCtClass == null) {
                declare.getDeclaredMethod(identifier.concat(METHOD_POSTFIX));
            } else {
                declare.getDeclaredMethod(identifier.concat(METHOD_POSTFIX), paramCtClass);
            }
        } catch (NotFoundException ignore) {
            if (paramCtClass == null) {
                return declare.getDeclaredMethod(identifier);
            } else {
                return declare.getDeclaredMethod(identifier, paramCtClass);
            }
        }
        throw new NotFoundException("The method " + methodHeader + " has been changed already.");
    }

    /**
     * Creates the namespace map on first use; an existing key is overwritten.
     */
    @Override
    public void setAttribute(String namespace,String key, Object value) {
        namespace = namespace==null?"class":namespace;
        if (!attrs.containsKey(namespace)){
            attrs.put(namespace, new HashMap<String,Object>());
        }
        attrs.get(namespace).put(key, value);
    }

    /**
     * For an unknown namespace this also creates an empty map; returns null for an absent key.
     */
    @Override
    public Object getAttribute(String namespace,String key) {
        namespace = namespace == null ? "class" : namespace;
        if (!attrs.containsKey(namespace)) {
            attrs.put(namespace, new HashMap<String,Object>());
        }
        return attrs.get(namespace).get(key);
    }

    public Object getClassAttribute(String key) {
        return getAttribute(null, key);
    }

    /**
     * A key stored with null counts as absent.
     */
    public boolean hasClassAttribute(String key) {
        return getAttribute(null, key) != null;
    }

    public String getClassAttrString(String key){
        Object value = getAttribute(null, key);
        return value != null ? value.toString() : "";
    }

    /**
     * Number is truncated by intValue, a malformed string is logged and gives 0, Boolean gives 1
     * or 0, null or other types give 0.
     */
    public int getClassAttrInteger(String key){
        Object value = getAttribute(null, key);
        int intValue = 0;

        if (value instanceof Number) {
            intValue = ((Number) value).intValue();
        }else if(value instanceof String){
            try {
                intValue = Integer.valueOf((String)value).intValue();
            } catch (NumberFormatException e) {
                Logger.error(e,"Cast {} string to int number error",value);
            }
        }else if(value instanceof Boolean){
            intValue = ((Boolean)value).booleanValue() ? 1:0;
        }

        return intValue;
    }

    /**
     * Same rules as getClassAttrInteger, with Number widened by doubleValue.
     */
    public double getClassAttrDouble(String key){
        Object value = getAttribute(null, key);
        double doubleValue = 0.000;
        if (value instanceof Number) {
            doubleValue = ((Number) value).doubleValue();
        }else if(value instanceof String){
            try {
                doubleValue = Double.valueOf((String)value).doubleValue();
            } catch (NumberFormatException e) {
                Logger.error(e,"Cast {} string to double number error",value);
            }
        }else if(value instanceof Boolean){
            doubleValue = ((Boolean)value).booleanValue() ? 1:0;
        }

        return doubleValue;
    }


    /**
     *
     * 方法定义记录转换
     */
    public abstract String[] getInjectedMethodHeaders();

    /**
     *
     * 异常捕获接口定义
     */
    public abstract String addInExceptionCatch(CtMethod method, String exceptionName, String varName);

    /**
     *
     * 执行前扩展点
     */
    public abstract String addBeforeInvoke(CtMethod method,String[] newParamNames);

    /**
     *
     * 执行后扩展
     */
    public abstract String addAfterInvoke(CtMethod method, String retType, String retName);
}
