/*
 * Retrofit converter factory that claims only the NoBody response type. For that type it returns a
 * converter that ignores the response body and yields null; for every other response type, and for
 * all request bodies and string parameters, it returns null so Retrofit tries the next registered
 * factory. getInstance builds a new instance on each call.
 */
package com.dalrira.news.feed.toutiaoad.helper;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

public class NoBodyConverterFactory extends Converter.Factory {
    public static final NoBodyConverterFactory getInstance() {
        return new NoBodyConverterFactory();
    }

    private NoBodyConverterFactory() {
    }

    /**
     * 从ResponseBody中取出结果
     */
    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                            Retrofit retrofit) {
        // The raw Converter implementation passes the value to the typed convertNoBody; the body
        // content is never read here.
        return NoBody.class.equals(type) ? new Converter() {
            public NoBody convertNoBody(ResponseBody value) throws IOException {
                return  null;
            }

            @Override
            public Object convert(Object value) throws IOException {
                return convertNoBody((ResponseBody)value);
            }
        } : null;
    }

    /**
     * 构造出RequestBody
     */
    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                 Annotation[] methodAnnotations, Retrofit retrofit) {
        return null;
    }

    @Override
    public Converter<?, String> stringConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        return null;
    }
}
