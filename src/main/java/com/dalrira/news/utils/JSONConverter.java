/*
 * Wraps a single Gson instance behind abstract toJson and fromJson methods and exposes it as the
 * shared static gsonConverter. Gson is configured once in the GsonConverter constructor. fromJson
 * and parseList serialize their use of it with the instance lock, and release clears the shared
 * reference.
 */
package com.dalrira.news.utils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.dalrira.news.annotation.KeepSource;

import java.io.Reader;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

@KeepSource
public abstract class JSONConverter {

    public abstract String toJson(Object object);

    public abstract <T> T fromJson(String jsonString, Class<T> doclass);
    
    public static GsonConverter gsonConverter=new GsonConverter();
    
    /**
     * Kept at runtime so that the exclusion strategy below can read it by reflection.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    public @interface JsonExposed{}
    
    public static class GsonConverter extends JSONConverter{
        Gson gson;
        GsonConverter(){
            GsonBuilder builder = new GsonBuilder();
            // Without this, Gson would write characters such as <, >, & and = as Unicode escapes.
            builder.disableHtmlEscaping();
            // Final, transient and static fields are left out of both serialization and parsing.
            builder.excludeFieldsWithModifiers(Modifier.FINAL,Modifier.TRANSIENT,Modifier.STATIC);
            builder.setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes fieldAttributes) {
                    // A field or class that carries JsonExposed is skipped, not included.
                    return fieldAttributes.getAnnotation(JsonExposed.class) != null;
                }
                
                
                @Override
                public boolean shouldSkipClass(Class<?> aClass) {
                    return aClass.getAnnotation(JsonExposed.class) != null;
                }
            });
            gson=builder.create();
        }
        
        @Override
        public synchronized <T> T fromJson(String jsonString, Class<T> doclass){
            return gson.fromJson(jsonString, doclass);
        }
    
        /**
         * Reads the whole reader into one tree before converting, so the top-level JSON must be an
         * array, or getAsJsonArray throws IllegalStateException. Each element is converted under
         * the instance lock, as in fromJson.
         */
        public <T> List<T> parseList(Reader reader,Class<T> clazz){
            List<T> items=new ArrayList<>();
            JsonParser parser = new JsonParser();
            JsonElement array = parser.parse(reader);
            for(JsonElement item:array.getAsJsonArray()){
                synchronized (this){
                    items.add(gson.fromJson(item,clazz));
                }
            }
            return items;
        }

        @Override
        public String toJson(Object object) {
            return gson.toJson(object);
        }
    }
    

    /**
     * After this, the shared gsonConverter field holds null until something assigns it again.
     */
    public static void release(){
        gsonConverter=null;
    }
}
