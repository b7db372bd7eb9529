package io.toro.coder.integrate.api.http;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Captures a generic response type, such as {@code new CoderTypeReference<List<Foo>>() {}}.
 */
public abstract class CoderTypeReference<T> {

    private final Type type;

    protected CoderTypeReference() {
        type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public Type getType() {
        return type;
    }
}
