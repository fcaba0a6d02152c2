/*
 * Describes one method inside a class entry, using the same two-source scheme: a JSON field and an
 * XML attribute for header and trans. The getter prefers the JSON header when it is non-empty, and
 * isNeedtrans resolves trans to true when nothing is set. Attribute maps and overwrite come only
 * from JSON.
 */
package com.ai.aif.log4x.agent.trans;

import com.ai.aif.log4x.agent.deps.com.alibaba.fastjson.annotation.JSONField;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
public class TransformMethodInfo {

    @JSONField(name = "header")
    private String methodHeader;

    @XmlAttribute(name = "header")
    private String methodHeaderAttr;

    @JSONField(name = "trans")
    private String needtrans;

    @XmlAttribute(name = "trans")
    private String needtransAttr;

    @JSONField(name = "attrs")
    private Map<String, Object> attrs;

    /**
     * Starts as true, and with no Xml annotation it keeps that value for entries read from XML.
     */
    @JSONField(name = "overwrite")
    private boolean overwrite = true;

    public TransformMethodInfo() {
    }

    /**
     * The name goes into the JSON-side header, so getMethodHeader returns it ahead of any XML
     * attribute unless it is empty.
     */
    public TransformMethodInfo(String methodName) {
        this.methodHeader = methodName;
    }

    public String getMethodHeader() {
        if (methodHeader != null && methodHeader.length() > 0) {
            return methodHeader;
        } else {
            return methodHeaderAttr;
        }
    }

    @JSONField(name = "header")
    public void setMethodHeader(String methodHeader) {
        this.methodHeader = methodHeader;
    }

    /**
     * Resolution is cached into needtrans on the first call. Example: both null gives true;
     * needtrans null with needtransAttr "False" gives false.
     */
    public boolean isNeedtrans() {
        if (needtrans == null && needtransAttr == null) {
            this.needtrans = "true";
        } else if (needtrans == null && needtransAttr != null) {
            this.needtrans = needtransAttr;
        }
        return "true".equalsIgnoreCase(needtrans);
    }

    @JSONField(name = "trans")
    public void setNeedtrans(String needtrans) {
        this.needtrans = needtrans;
    }

    @JSONField(name = "attrs")
    public void setAttributes(Map<String, Object> attrs) {
        this.attrs = attrs;
    }

    public Map<String, Object> getAttributes() {
        return this.attrs;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }
}
