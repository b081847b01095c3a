package com.mivaro.rsf.statistic;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * 日志用的共享Gson，Class按类名写出。
 */
public class GsonFactory {

    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Class.class, new TypeAdapter<Class>() {
                @Override
                public void write(JsonWriter out, Class value) throws IOException {
                    out.value(value.getName());
                }

                @Override
                public Class read(JsonReader in) throws IOException {
                    try {
                        return Class.forName(in.nextString());
                    } catch (ClassNotFoundException ex) {
                        throw new JsonParseException(ex);
                    }
                }
            }.nullSafe())
            .setDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
            .create();

    public static Gson getGson() {
        return GSON;
    }
}
