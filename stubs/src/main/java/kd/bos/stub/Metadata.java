// Part of the host platform stand-in: reads every "tctrc-metadata.json" on the classpath (one per
// part) and gives the entity types and the form declarations they hold.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

public class Metadata {
    private static JSONObject entities;
    private static JSONObject forms;
    private static final Map<String, MainEntityType> TYPES = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private static synchronized void read() {
        if (entities != null) {
            return;
        }
        entities = new JSONObject();
        forms = new JSONObject();
        try {
            Enumeration<URL> urls = Metadata.class.getClassLoader().getResources("tctrc-metadata.json");
            while (urls.hasMoreElements()) {
                add(urls.nextElement());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds a metadata file, and the files its "include" list names (paths from the classpath root). */
    private static void add(URL url) throws IOException {
        JSONObject doc;
        try (InputStream in = url.openStream()) {
            doc = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
        }
        if (doc.getJSONObject("entities") != null) {
            entities.putAll(doc.getJSONObject("entities"));
        }
        if (doc.getJSONObject("forms") != null) {
            forms.putAll(doc.getJSONObject("forms"));
        }
        if (doc.getJSONArray("include") != null) {
            for (Object path : doc.getJSONArray("include")) {
                add(new URL(url, String.valueOf(path)));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The form declaration: entity, plugins, controls, fields; a form that no metadata declares is not there. */
    public static JSONObject form(String formId) {
        read();
        JSONObject f = forms.getJSONObject(formId);
        if (f == null) {
            throw new IllegalArgumentException("no form " + formId + " is declared");
        }
        return f;
    }

    public static boolean hasForm(String formId) {
        read();
        return forms.containsKey(formId);
    }

    public static synchronized MainEntityType type(String entity) {
        read();
        MainEntityType type = TYPES.get(entity);
        if (type == null) {
            type = new MainEntityType(entity);
            TYPES.put(entity, type);
            JSONObject decl = entities.getJSONObject(entity);
            if (decl == null && hasForm(entity) && form(entity).getString("entity") != null
                    && !entity.equals(form(entity).getString("entity"))) {
                decl = entities.getJSONObject(form(entity).getString("entity"));
            }
            if (decl != null && decl.getString("like") != null) {
                // an entity declared "like" another has that entity's fields and entries too
                fill(type, entities.getJSONObject(decl.getString("like")));
            }
            if (decl != null) {
                fill(type, decl);
                if (decl.getString("table") != null) {
                    type.setTable(decl.getString("table"));
                }
            }
        }
        return type;
    }

    private static void fill(DynamicObjectType type, JSONObject decl) {
        JSONObject fields = decl.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                type.getFields().put(key, fields.getString(key));
            }
        }
        JSONObject captions = decl.getJSONObject("captions");
        if (captions != null) {
            for (String key : captions.keySet()) {
                type.getCaptions().put(key, captions.getString(key));
            }
        }
        JSONObject entries = decl.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                EntityType entry = new EntityType(key);
                fill(entry, entries.getJSONObject(key));
                type.getEntries().put(key, entry);
            }
        }
    }
}
