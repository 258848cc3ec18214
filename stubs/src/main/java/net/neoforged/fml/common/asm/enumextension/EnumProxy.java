// Stand-in for FML's net.neoforged.fml.common.asm.enumextension.EnumProxy (NeoForge is not served here). FML adds the
// enum constant that META-INF/enumextensions.json names and whose "parameters" point to the field holding this proxy;
// here the enum stand-in declares that constant, and getValue() finds it by the name the json gives.
package net.neoforged.fml.common.asm.enumextension;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class EnumProxy<E extends Enum<E>> {
    private final Class<E> enumClass;
    private final List<Object> parameters;
    private E value;

    public EnumProxy(Class<E> enumClass, Object... parameters) {
        this.enumClass = enumClass;
        this.parameters = List.of(parameters);
    }

    public Object getParameter(int index) {
        return parameters.get(index);
    }

    public E getValue() {
        if (value == null) {
            value = Enum.valueOf(enumClass, constantName());
        }
        return value;
    }

    private String constantName() {
        try (Reader reader = new InputStreamReader(EnumProxy.class.getClassLoader()
                .getResourceAsStream("META-INF/enumextensions.json"), StandardCharsets.UTF_8)) {
            for (JsonElement e : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("entries")) {
                JsonObject entry = e.getAsJsonObject();
                JsonObject params = entry.getAsJsonObject("parameters");
                if (params == null || !params.has("field")) {
                    continue;
                }
                Class<?> owner = Class.forName(params.get("class").getAsString().replace('/', '.'));
                if (owner.getField(params.get("field").getAsString()).get(null) == this) {
                    return entry.get("name").getAsString();
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("enumextensions.json has no entry for this proxy", e);
        }
        throw new IllegalStateException("enumextensions.json has no entry for this proxy of " + enumClass.getName());
    }
}
