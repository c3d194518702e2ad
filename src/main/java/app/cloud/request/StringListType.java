/*
 * Captures the generic type ArrayList<String> so fastjson can deserialize JSON string arrays.
 */
package app.cloud.request;

import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;

public class StringListType extends TypeReference<ArrayList<String>> {
}
