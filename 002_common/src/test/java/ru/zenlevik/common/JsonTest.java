package ru.zenlevik.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.zenlevik.common.util.Json;

class JsonTest {

    @Test
    void nestedObjectsArraysAndNumbersRoundTrip() {
        String text = Json.write(Json.obj("name", "ёж \"<в>\"", "online", true, "tps", 19.5,
                "files", List.of(Json.obj("name", "a.jar", "size", 123L))));
        Map<String, Object> back = Json.parseObj(text);
        assertEquals("ёж \"<в>\"", Json.str(back, "name"));
        assertTrue(Json.flag(back, "online"));
        assertEquals(19.5, ((Number) back.get("tps")).doubleValue());
        var file = (Map<?, ?>) ((List<?>) back.get("files")).get(0);
        assertEquals("a.jar", file.get("name"));
        assertEquals(123L, ((Number) file.get("size")).longValue());
    }

    @Test
    void absentFieldsAndBadText() {
        Map<String, Object> map = Json.parseObj("{\"n\": \"x\", \"flag\": \"true\"}");
        assertNull(Json.str(map, "missing"));
        assertFalse(Json.flag(map, "flag"));
        assertEquals(7L, Json.num(map, "n", 7L));
        assertEquals(3L, Json.num(Json.parseObj("{\"n\": 3}"), "n", 7L));
        assertThrows(RuntimeException.class, () -> Json.parseObj("не json"));
        assertThrows(RuntimeException.class, () -> Json.parseObj("[1]"));
    }
}
