/*
 * Holds the agent's settings in three stores: flat string properties, lists of TransformClassInfo
 * grouped by tag, and names of addition classes. The constructor reads each given location in
 * turn, either as an absolute file path or as a classpath resource, and only accepts .json on both
 * routes. JSON text has comments and whitespace stripped by minify before fastjson parses it. Each
 * entry of a "transforms" array can pull in a further JSON file named after its tag from the same
 * directory. An older XML path fills the same stores from <configuration> elements.
 */
package com.ai.aif.log4x.agent.config;

import com.ai.aif.log4x.agent.deps.com.alibaba.fastjson.JSON;
import com.ai.aif.log4x.agent.deps.com.alibaba.fastjson.JSONArray;
import com.ai.aif.log4x.agent.deps.com.alibaba.fastjson.JSONObject;
import com.ai.aif.log4x.agent.deps.logging.tinylog.Logger;
import com.ai.aif.log4x.agent.trans.TransformClassInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * <code>Log4xAgentConfig</code> store configurations
 */
public class Log4xAgentConfig {

    /**
     * Keys looked up in configs; values come from top-level JSON keys, XML <property> entries or
     * setProperty.
     */
    public static final String LOG4X_WRAPPER_TYPE = "log4x.agent.wrapper.type";

    public static final String LOG4X_WRITE_BYTECODE = "log4x.agent.write.bytecode";

    public static final String LOG4X_WRITE_DIRECTORY = "log4x.agent.write.directory";

    public static final String LOG4X_TRANSFORM_TAG = "log4x.agent.transform.tag";

    public static final String LOG4X_JAVASSIST_LOAD_ORDER_PREFIX = "log4x.javassist.load.order.";

    public static final String LOG4X_JAVASSIST_CLASSPATH = "log4x.javassist.classpath";

    public static final String LOG4X_AGENT_LOGGER_FILE = "log4x.agent.logger.file";

    public static final String LOG4X_AGENT_LOGGER_FILE_SIZE = "log4x.agent.logger.file.size";

    public static final String LOG4X_AGENT_LOGGER_LEVEL = "log4x.agent.logger.level";

    public static final String LOG4X_AGENT_APPLICATION_REGISTER = "log4x.agent.application.register";

    public static final String LOG4X_AGENT_APP_REGISTER = "log4x.agent.app.register";

    public static final String LOG4X_AGENT_APP_HEARTBEAT = "log4x.agent.app.heartbeat";

    // store all unformatted configs like a properties file
    private Map<String, String> configs = new HashMap<String, String>();

    /**
     * Tag to classes to transform; getTransformClassList returns the stored list itself, so
     * callers share it.
     */
    private Map<String, List<TransformClassInfo>> transClasses = new HashMap<String, List<TransformClassInfo>>();

    /**
     * Filled from "additions" arrays in file order, with duplicates kept.
     */
    private List<String> additionClzNames = new ArrayList<>();

    public Log4xAgentConfig(String... resLocations) {

        for (String location : resLocations) {
            // A Windows path such as "C:\conf\a.json" turns into "C:/conf/a.json", which then
            // matches the drive-letter pattern below.
            location = location.replaceAll("\\\\", "/");
            try {
                // Unix absolute paths and drive-letter paths are read from the file system;
                // anything else, e.g. "conf/log4x.json", is looked up on the classpath.
                if (location.startsWith("/") || location.matches("^[A-Za-z]:/.*")) {
                    // load from file system
                    loadResourceFile(location);
                } else {
                    if (location.endsWith(".json")) {
                        // load from classpath
                        Logger.info("try to load file: {}", location);
                        // A missing resource yields null and is skipped without a log line; dir is
                        // null here, so no tag files are looked for beside classpath configs.
                        InputStream inputStream = Log4xAgentConfig.class.getClassLoader().getResourceAsStream(location);
                        if (inputStream != null) {
                            loadResourceJsonStream(inputStream, null);
                        }
                    } else {
                        throw new Exception("Not support file of " + location);
                    }
                }
            } catch (Exception e) {
                // Each location fails on its own: the error is logged and the next location is
                // still read.
                Logger.error(e, "Error initiate log4x agent.");
            }
        }
    }

    /**
     * get property value with specified property name and default value
     */
    public String getProperty(String key, String defaultValue) {

        String value = this.configs.get(key);

        // Empty strings count as unset, so getProperty("k", "d") returns "d" both for a missing
        // key and for a stored "" or null.
        if (value == null || value.length() == 0)
            return defaultValue;
        else
            return value;
    }

    /**
     * get property value with specified property name
     */
    public String getProperty(String key) {

        return this.configs.get(key);
    }

    /**
     * get class configuration of the specified tag
     */
    public List<TransformClassInfo> getTransformClassList(String tag) {

        // An unknown tag gets a new empty list that is not stored, so adding to it does not change
        // the config.
        if (!this.transClasses.containsKey(tag))
            return new ArrayList<TransformClassInfo>();
        else
            return this.transClasses.get(tag);
    }

    public List<String> getAdditionClzNames() {
        return additionClzNames;
    }

    /**
     * 从xml node element加载所有配置
     */
    public void loadResourceXMLElement(Element e) {

        // Only a <configuration> root is read; nested <configuration> elements recurse into the
        // same stores.
        if (!e.getTagName().equals("configuration")) {

            Logger.error("Error bad conf file: top-level element not <configuration>");
            return;
        }

        NodeList props = e.getChildNodes();

        for (int i = 0; i < props.getLength(); i++) {

            Node propNode = props.item(i);

            if (!(propNode instanceof Element))
                continue;

            Element prop = (Element) propNode;

            if (prop.getTagName().equals("configuration")) {

                loadResourceXMLElement(prop);
            }
            // report all not property or transform element
            else if (!prop.getTagName().equals("property") && !prop.getTagName().equals("transform")) {
                Logger.error("Error bad conf file: element not <property> or <transform>, go next");
            } else {

                if (prop.getTagName().equals("property")) {
                    NodeList fields = prop.getChildNodes();

                    String attr = null;
                    String value = null;

                    for (int j = 0; j < fields.getLength(); j++) {

                        Node fieldNode = fields.item(j);

                        if (!(fieldNode instanceof Element))
                            continue;

                        Element field = (Element) fieldNode;

                        // Only the first child of <name> and <value> is read, as text; the name is
                        // trimmed, the value kept as written, and a later <name> or <value> in the
                        // same property replaces an earlier one.
                        if (field.getTagName().equals("name") && field.hasChildNodes())
                            attr = ((Text) field.getFirstChild()).getData().trim();
                        if (field.getTagName().equals("value") && field.hasChildNodes())
                            value = ((Text) field.getFirstChild()).getData();
                    }

                    // A property without a name is dropped; one without a value is stored as null,
                    // which the two-argument getProperty treats as unset.
                    if (attr != null)
                        this.configs.put(attr, value);
                } else {

                    loadTransformClasses(prop);
                }
            }
        }
    }

    private void loadTransformClasses(Element prop) {

        NodeList clzes = prop.getChildNodes();

        List<TransformClassInfo> clzList = new ArrayList<TransformClassInfo>();

        String transTag = prop.getAttribute("tag");
        // On the XML path the first element for a tag wins and later ones are skipped, whereas the
        // JSON path appends to the existing list.
        if (this.transClasses.containsKey(transTag)) {

            Logger.warn("Warn duplicated tag found , this will be ignorance");
            return;
        }

        JAXBContext jaxbContext = null;
        Unmarshaller jaxbUnmarshaller = null;

        try {

            // One JAXB context is built per transform element and reused for all its child
            // elements.
            jaxbContext = JAXBContext.newInstance(TransformClassInfo.class);
            jaxbUnmarshaller = jaxbContext.createUnmarshaller();
        } catch (JAXBException e1) {

            Logger.error(e1, "Error jaxb bind class ");
            return;
        }
        for (int i = 0; i < clzes.getLength(); i++) {

            Node clzNode = clzes.item(i);

            if (!(clzNode instanceof Element))
                continue;

            try {

                TransformClassInfo cinfo = (TransformClassInfo) jaxbUnmarshaller.unmarshal(clzNode);
                // Children that fail to unmarshal or whose isNeedTrans() is false are left out.
                // The list is stored after each child that parses without error, so a tag with no
                // parseable child gets no entry, and a later element with that tag is still read.
                if (cinfo != null && cinfo.isNeedTrans()) {

                    clzList.add(cinfo);
                }
            } catch (Exception e) {
                Logger.error(e, "Error parse the class config. ");
                continue;
            }

            this.transClasses.put(transTag, clzList);
        }
    }

    /**
     * 从xml file加载所有配置
     *
     * @throws Exception
     */
    @Deprecated
    public void loadResourceXMLStream(InputStream is) throws Exception {

        // Comments are dropped, namespaces and XInclude are honoured, and external general and
        // parameter entities are switched off; a feature the parser lacks is logged and skipped.
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();

        docBuilderFactory.setIgnoringComments(true);

        docBuilderFactory.setNamespaceAware(true);
        try {
            docBuilderFactory.setXIncludeAware(true);
        } catch (UnsupportedOperationException e) {

            Logger.warn("Failed to set setXIncludeAware(true) for parser " + docBuilderFactory + e);
        }
        // do not resolve external entities
        try {
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {

            Logger.warn("Failed to disable external entities for parser " + docBuilderFactory + e);
        }

        DocumentBuilder builder = docBuilderFactory.newDocumentBuilder();
        Document doc = null;

        // parse closes the stream whether or not parsing succeeds.
        doc = parse(builder, new BufferedInputStream(is), null);

        if (doc == null)
            throw new IllegalArgumentException("Read stream error");
        loadResourceXMLElement(doc.getDocumentElement());
    }

    public void loadResourceJsonStream(InputStream is, File dir) throws IOException {

        // The whole stream is read into memory in 1 KB chunks and closed, with a close failure
        // ignored; the bytes are then decoded as UTF-8.
        ByteArrayOutputStream builder = new ByteArrayOutputStream();
        int off = 0;
        byte[] b = new byte[1024];
        while ((off = is.read(b, 0, b.length)) != -1) {
            builder.write(b, 0, off);
        }
        try {
            is.close();
        } catch (IOException e) {
        }
        JSONObject json = JSON.parseObject(minify(builder.toString("UTF-8")));
        loadResourceJsonElement(json, dir);
    }

    private void loadResourceJsonElement(JSONObject json, File dir) {

        // Only "transforms" and "additions" are matched case-insensitively; any other top-level
        // key is kept as a string, e.g. {"log4x.agent.write.bytecode": true} stores "true".
        for (String propertyName : json.keySet()) {
            if ("transforms".equalsIgnoreCase(propertyName)) {
                JSONArray transforms = json.getJSONArray(propertyName);
                for (Object item : transforms) {
                    if (!(item instanceof JSONObject)) continue;
                    JSONObject transform = (JSONObject) item;
                    String tag = transform.getString("tag");
                    // Each transform entry needs a "classes" array; its beans are appended to the
                    // tag's existing list or stored as a new one, so files that share a tag merge.
                    List<TransformClassInfo> classes = JSONObject.parseArray(transform.getJSONArray("classes").toString(), TransformClassInfo.class);
                    if (this.transClasses.get(tag) != null) {
                        this.transClasses.get(tag).addAll(classes);
                    } else {
                        this.transClasses.put(tag, classes);
                    }
                    // The tag file is read with a null dir, so transforms inside it do not chain
                    // on to further tag files.
                    loadResourceTagFile(dir, tag);
                }
            } else if ("additions".equalsIgnoreCase(propertyName)) {
                JSONArray additions = json.getJSONArray(propertyName);
                for (int i = 0; i < additions.size(); i++) {
                    additionClzNames.add(additions.getString(i));
                }
            } else {
                this.configs.put(propertyName, json.getString(propertyName));
            }
        }
    }

    private void loadResourceTagFile(File dir, String tag) {
        if (dir != null && dir.isDirectory()) {
            // E.g. dir /opt/conf and tag "web" give /opt/conf/log4x-agent-web.json; a missing file
            // is only logged at info level.
            String tagFileName = dir.getAbsolutePath() + File.separator + "log4x-agent-" + tag + ".json";
            Logger.info("try to load file: {}", tagFileName);
            try {
                loadResourceJsonStream(new FileInputStream(tagFileName), null);
            } catch (FileNotFoundException ignored) {
                Logger.info("Not found file: {}, ignored!", tagFileName);
            } catch (IOException ignored) {
                Logger.info("Fail to initialize file: {}", tagFileName);
            }
        }
    }

    /**
     * 从文件系统加载所有配置(仅支持json)
     */
    public void loadResourceFile(String resName) throws Exception {
        // The parent directory is passed on so that tag files are looked for next to this file.
        File file = new File(resName).getAbsoluteFile();
        File dir = file.getParentFile();
        if (resName.endsWith(".json")) {
            Logger.info("try to load file: {}", file.getAbsolutePath());
            loadResourceJsonStream(new FileInputStream(file), dir);
        } else {
            throw new Exception("Not support the extension type of " + resName);
        }
    }

    private Document parse(DocumentBuilder builder, InputStream is, String systemId) throws IOException, SAXException {

        if (is == null) {

            return null;
        } else {

            try {
                return systemId == null ? builder.parse(is) : builder.parse(is, systemId);
            } finally {

                is.close();
            }
        }
    }

    public void setProperty(String key, String value) {

        this.configs.put(key, value);
    }

    public static String minify(String jsonString) {
        final char doubleQuote = '"';
        final char singleQuote = '\'';
        final char escape = '\\';
        final char newlineCfReturn = '\r';
        final char newlineLf = '\n';
        final String multilineCommentOpen = "/*";
        final String multilineCommentClose = "*/";
        final String singlelineCommentOpen = "//";

        boolean in_string = false;
        boolean in_multiline_comment = false;
        boolean in_singleline_comment = false;

        // Records which quote opened the current string, so a ' inside a "…" string does not close
        // it; the initial 'x' is never compared because in_string starts false.
        char string_opener = 'x';
        StringBuilder out = new StringBuilder();

        for (int i = 0; i < jsonString.length(); i++) {
            char c = jsonString.charAt(i);
            // Two-character lookahead, shortened to one character at the end of the input; it
            // spots comment markers and supplies escape pairs.
            String cc = jsonString.substring(i, Math.min(i + 2, jsonString.length()));
            if (in_string) {
                if (c == string_opener) {
                    in_string = false;
                    out.append(c);
                } else if (c == escape) {
                    out.append(cc);
                    // Steps over the escaped character already appended with cc.
                    i += 1;
                } else {
                    out.append(c);
                }
            } else if (in_singleline_comment) {
                if ((c == newlineCfReturn) || (c == newlineLf)) {
                    // The line break that ends a // comment is dropped too, as whitespace outside
                    // strings would be.
                    in_singleline_comment = false;
                }
            } else if (in_multiline_comment) {
                if (cc.equals(multilineCommentClose)) {
                    in_multiline_comment = false;
                    i += 1;
                }
            } else if (cc.equals(multilineCommentOpen)) {
                in_multiline_comment = true;
                // Steps over the second character of the comment marker so it is not read again.
                i += 1;
            } else if (cc.equals(singlelineCommentOpen)) {
                in_singleline_comment = true;
                i += 1;
            } else if ((c == doubleQuote) || (c == singleQuote)) {
                in_string = true;
                string_opener = c;
                out.append(c);
            } else if (!Character.isWhitespace(c)) {
                out.append(c);
            }
        }

        return out.toString();
    }
}
