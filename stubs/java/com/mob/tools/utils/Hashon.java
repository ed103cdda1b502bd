// Stand-in for the host framework's JSON helper, handing the work to Jackson.
package com.mob.tools.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Hashon {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** An object as a map, an array as {"fakelist": [...]}; anything unreadable as an empty map. */
    @SuppressWarnings("unchecked")
    public HashMap<String, Object> fromJson(String json) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        try {
            Object value = MAPPER.readValue(json, Object.class);
            if (value instanceof List) {
                map.put("fakelist", value);
            } else if (value instanceof Map) {
                map.putAll((Map<String, Object>) value);
            }
        } catch (Exception e) {
            // unreadable: empty map
        }
        return map;
    }

    public String fromHashMap(HashMap<String, Object> map) {
        try {
            return MAPPER.writeValueAsString(map);
        } catch (Exception e) {
            return "";
        }
    }
}
