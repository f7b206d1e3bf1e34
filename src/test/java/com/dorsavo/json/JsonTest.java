package com.dorsavo.json;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.dorsavo.SortedItemSpace;

public class JsonTest {

    static String print(SortedItemSpace s) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new JsonPrinter().print(new PrintStream(bytes, true, "UTF-8"), s, 0, "", "", "");
        return bytes.toString("UTF-8");
    }

    @Test
    public void parsedJsonPrintsBackTheSameValues() throws Exception {
        SortedItemSpace s = new SortedItemSpace();
        new JsonParser("{\"name\": \"oak\", \"count\": 3, \"ok\": true, \"sizes\": [1, 2.5, \"x\"], \"where\": {\"city\": \"Aptos\"}}").parse(s);
        assertEquals("{\"count\" : 3,\"name\" : \"oak\",\"ok\" : true,\"sizes\" : [1,2.5,\"x\"],\"where\" : {\"city\" : \"Aptos\"}}",
                print(s));
    }
}
