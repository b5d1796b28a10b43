/*
 * Stand-in for the upgrade host's entity metadata, read from /entity-metadata.properties:
 * "entity = table,route" and "entity.property = column[,referenced entity | ,multilang]".
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public final class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = load();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entity) {
        MainEntityType type = TYPES.get(entity);
        if (type == null) {
            throw new IllegalArgumentException("no metadata for entity " + entity);
        }
        return type;
    }

    public static Collection<MainEntityType> getAll() {
        return TYPES.values();
    }

    private static Map<String, MainEntityType> load() {
        Properties metadata = new Properties();
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/entity-metadata.properties")) {
            if (in == null) {
                throw new IOException("not found");
            }
            metadata.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read /entity-metadata.properties", e);
        }
        Map<String, MainEntityType> types = new TreeMap<>();
        for (String key : metadata.stringPropertyNames()) {
            if (!key.contains(".")) {
                String[] tableAndRoute = metadata.getProperty(key).split(",");
                types.put(key, new MainEntityType(key, tableAndRoute[0].trim(), tableAndRoute[1].trim()));
            }
        }
        for (String key : metadata.stringPropertyNames()) {
            int dot = key.indexOf('.');
            if (dot > 0) {
                String[] spec = metadata.getProperty(key).split(",");
                String extra = spec.length > 1 ? spec[1].trim() : null;
                boolean multiLang = "multilang".equals(extra);
                types.get(key.substring(0, dot)).addProperty(new EntityField(key.substring(dot + 1),
                        spec[0].trim(), multiLang ? null : extra, multiLang));
            }
        }
        return types;
    }
}
