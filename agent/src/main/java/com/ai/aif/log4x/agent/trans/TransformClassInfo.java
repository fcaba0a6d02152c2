/*
 * Holds one class entry for transformation, filled either from JSON through fastjson's @JSONField
 * names or from XML through JAXB attributes, with each setting kept in two fields, one per source.
 * The getters for name, tag and adapter return the JSON-bound value when it is non-empty and
 * otherwise the XML attribute. Whether to transform falls back to the XML value only when the JSON
 * value is null, and is true when neither is set. Method entries come from nested method elements
 * or from appendMethod, and hasAttributes checks attribute maps at class level or on the method
 * whose header matches.
 */
package com.ai.aif.log4x.agent.trans;

import com.ai.aif.log4x.agent.deps.com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * With XmlAccessType.NONE, JAXB binds only the fields carrying Xml annotations, so the JSON-side
 * fields and attrs are never set from XML.
 */
@XmlRootElement(name = "class")
@XmlAccessorType(XmlAccessType.NONE)
public class TransformClassInfo {

    @JSONField(name = "name")
    private String className;

    @XmlAttribute(name = "name")
    private String classNameAttr;

    @JSONField(name = "tag")
    private String tag;

    @XmlAttribute(name = "tag")
    private String tagAttr;

    @JSONField(name = "trans")
    private String needTrans;

    @XmlAttribute(name = "trans")
    private String needTransAttr;

    @JSONField(name = "adapter")
    private String adapterClass;

    @XmlAttribute(name = "adapter")
    private String adapterClassAttr;

    /**
     * Filled by JAXB from repeated method child elements, or by setMethods and appendMethod; it
     * stays null when none are given.
     */
    @XmlElement(name = "method")
    private List<TransformMethodInfo> methods;

    @JSONField(name = "attrs")
    private Map<String, Object> attrs;

    public TransformClassInfo() {

    }

    public String getAdapterClass() {
        if (adapterClass != null && adapterClass.length() != 0) {
            return adapterClass;
        } else {
            return adapterClassAttr;
        }
    }

    @JSONField(name = "adapter")
    public void setAdapterClass(String adapterClass) {
        this.adapterClass = adapterClass;
    }

    /**
     * The resolved value is written back into needTrans, so after the first call later changes to
     * needTransAttr are not seen. Example: both null gives "true"; needTrans null with
     * needTransAttr "FALSE" gives false. An empty needTrans is not null, so it does not fall back
     * and yields false.
     */
    public boolean isNeedTrans() {
        if (needTrans == null && needTransAttr == null) {
            this.needTrans = "true";
        } else if (needTrans == null) {
            this.needTrans = needTransAttr;
        }
        return "true".equalsIgnoreCase(needTrans);
    }

    @JSONField(name = "trans")
    public void setNeedTrans(String needTrans) {
        this.needTrans = needTrans;
    }

    public String getClassName() {
        if (className != null && className.length() != 0) {
            return className;
        } else {
            return classNameAttr;
        }
    }

    @JSONField(name = "name")
    public void setClassName(String className) {
        this.className = className;
    }

    public String getTag() {
        if (tag != null && tag.length() != 0) {
            return tag;
        } else {
            return tagAttr;
        }
    }

    @JSONField(name = "tag")
    public void setTag(String tag) {
        this.tag = tag;
    }

    public List<TransformMethodInfo> getMethods() {
        return methods;
    }

    public void setMethods(List<TransformMethodInfo> methods) {
        this.methods = methods;
    }

    /**
     * A null method is ignored, and the list is created on first use so entries can be added
     * before any list is set.
     */
    public void appendMethod(TransformMethodInfo method) {
        if (method == null) {
            return;
        }
        if (methods == null) {
            methods = new ArrayList<TransformMethodInfo>();
        }
        methods.add(method);
    }

    @JSONField(name = "attrs")
    public void setAttributes(Map<String, Object> attrs) {
        this.attrs = attrs;
    }

    public Map<String, Object> getAttributes() {
        return this.attrs;
    }

    /**
     * A null namespace asks about the class-level map only. Otherwise the first method whose
     * header equals namespace decides, and a non-empty map on that method gives true. Example:
     * with a method header "run" holding one attribute, hasAttributes("run") is true, and any
     * other name gives false.
     */
    public boolean hasAttributes(String namespace) {
        if (namespace == null) {
            return attrs != null && attrs.size() != 0;
        }
        if (methods == null) {
            return false;
        }
        for (TransformMethodInfo m : methods) {
            if (m.getMethodHeader().equals(namespace)) {
                return m.getAttributes() != null && m.getAttributes().size() != 0;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Only the JSON-bound fields are printed, so an entry loaded from XML shows these values
        // as null.
        return "TransformClassInfo{" +
                "className='" + className + '\'' +
                ", tag='" + tag + '\'' +
                ", adapterClass='" + adapterClass + '\'' +
                '}';
    }
}
