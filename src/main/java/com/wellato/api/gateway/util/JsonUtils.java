/*
 * Turns JSON text into one DTO or a typed List of DTOs with a single shared Jackson ObjectMapper.
 * Malformed JSON or a type mismatch reaches the caller as IOException.
 */
package com.wellato.api.gateway.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

/**
 * Reads DTOs from JSON text with Jackson.
 */
public final class JsonUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static <T> T extractDTOFromJsonString(String json, Class<T> dtoClass) throws IOException {
        return MAPPER.readValue(json, dtoClass);
    }

    public static <T> List<T> extractDTOListFromJsonString(String json, Class<T> dtoClass) throws IOException {
        // Building a collection type makes each element a dtoClass instance; reading into a plain
        // List.class would give maps instead.
        return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, dtoClass));
    }

    private JsonUtils() {
    }
}
